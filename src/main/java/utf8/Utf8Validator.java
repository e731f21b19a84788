package utf8;

/**
 * Checks that a byte range is well-formed UTF-8, possibly split across batches. validate returns 0
 * when every sequence is complete, -1 on a malformed one, and otherwise a packed state for an
 * incomplete sequence at the end, to pass back as previousState with the next batch.
 */
final class Utf8Validator {
  abstract static class Validator {
    final boolean isValid(byte[] bytes, int offset, int length) {
      // A trailing incomplete sequence leaves a nonzero state, so it counts as invalid here.
      return validate(0, bytes, offset, length) == 0;
    }

    abstract int validate(int previousState, byte[] bytes, int offset, int length);
  }

  // Packs the bytes of an incomplete sequence at the end of the input into a state value.
  private static int checkTail(byte[] bytes, int index, int limit) {
    // index is just past the lead byte and limit is the end index, so limit - index is how many
    // continuation bytes (0 to 2) are present.
    byte b1 = bytes[index - 1];
    switch (limit - index) {
      case 0:
        return checkOneByte(b1);
      case 1:
        return checkTwoBytes(b1, bytes[index]);
      case 2:
        return checkThreeBytes(b1, bytes[index], bytes[index + 1]);
      default:
        throw new AssertionError();
    }
  }

  /**
   * Picked once, when the class loads.
   */
  private static final Validator validator =
      UnsafeValidator.isSupported() ? new UnsafeValidator() : new SafeValidator();

  static final class UnsafeValidator extends Validator {
    static boolean isSupported() {
      return UnsafeMemory.hasUnsafeArrayOperations() && UnsafeMemory.hasUnsafeMemoryOperations();
    }

    /**
     * offset is an UnsafeMemory address offset that already includes the array base; remaining
     * counts the bytes left.
     */
    private static int validateUnsafe(byte[] bytes, long offset, int remaining) {
      // Optimize for interior runs of ASCII bytes.
      int skipped = countAsciiPrefix(bytes, offset, remaining);
      remaining -= skipped;
      offset += skipped;
      while (true) {
        byte byte1 = 0;
        // Consume ASCII bytes up to the first lead byte of a multi-byte sequence.
        while (remaining > 0 && (byte1 = UnsafeMemory.getByte(bytes, offset++)) >= 0) {
          remaining--;
        }
        if (remaining == 0) {
          return 0;
        }
        // The loop above moved offset past the lead byte without counting it.
        remaining--;
        if (byte1 < (byte) 0xE0) {
          // 2-byte form.
          if (remaining == 0) {
            return byte1;
          }
          remaining--;
          if (byte1 < (byte) 0xC2
              // Two byte form of overlong encodings.
              || UnsafeMemory.getByte(bytes, offset++) > (byte) 0xBF) {
            return -1;
          }
        } else if (byte1 < (byte) 0xF0) {
          // 3-byte form.
          if (remaining < 2) {
            return checkTailUnsafe(bytes, byte1, offset, remaining);
          }
          remaining -= 2;
          byte byte2 = UnsafeMemory.getByte(bytes, offset++);
          if (byte2 > (byte) 0xBF
              // overlong encodings
              || (byte1 == (byte) 0xE0 && byte2 < (byte) 0xA0)
              // illegal surrogate pair encodings
              || (byte1 == (byte) 0xED && byte2 >= (byte) 0xA0)
              || UnsafeMemory.getByte(bytes, offset++) > (byte) 0xBF) {
            return -1;
          }
        } else {
          // 4-byte form.
          if (remaining < 3) {
            return checkTailUnsafe(bytes, byte1, offset, remaining);
          }
          remaining -= 3;
          byte byte2 = UnsafeMemory.getByte(bytes, offset++);
          // byte1 << 28 moves the lead's low nibble to the top (F4 gives 0x40000000), and byte2 +
          // 0x70 is negative only for 0x80..0x8F. The sum shifted by 30 is zero only within [0,
          // 2^30): F0 90 gives 0 and F4 8F gives 0x3FFFFFFF, both kept; F0 8F gives -1 and F4 90
          // gives 0x40000000, both rejected.
          if (byte2 > (byte) 0xBF
              // Check that 1 <= plane <= 16. Tricky optimized form of:
              // if (byte1 > (byte) 0xF4 ||
              //   byte1 == (byte) 0xF0 && byte2 < (byte) 0x90 ||
              //   byte1 == (byte) 0xF4 && byte2 > (byte) 0x8F)
              || (((byte1 << 28) + (byte2 + 0x70)) >> 30) != 0
              || UnsafeMemory.getByte(bytes, offset++) > (byte) 0xBF
              || UnsafeMemory.getByte(bytes, offset++) > (byte) 0xBF) {
            return -1;
          }
        }
      }
    }

    /**
     * Returns how many leading bytes are ASCII without always finding all of them; the caller
     * still scans byte by byte afterwards. Inputs under 16 bytes skip this.
     */
    private static int countAsciiPrefix(byte[] bytes, long offset, int length) {
      if (length < 16) {
        return 0;
      }
      // The first (offset & 7) bytes are checked one at a time, and a negative one ends the scan.
      // With unaligned 3 and a high byte in second place, the result is 1.
      int unaligned = (int) offset & 7;
      int left = unaligned;
      while (left > 0) {
        if (UnsafeMemory.getByte(bytes, offset) < 0) {
          return unaligned - left;
        }
        left--;
        offset++;
      }
      int remaining = length - unaligned;
      // Skip whole 8-byte words whose bytes all have the high bit clear.
      for (; remaining >= 8 && (UnsafeMemory.getLong(bytes, offset) & 0x8080808080808080L) == 0L;
          offset += 8L, remaining -= 8) {
      }
      // A word with any high bit set stops the loop, and its bytes are left for the caller.
      return length - remaining;
    }

    private static int checkTailUnsafe(byte[] bytes, int byte1, long offset, int remaining) {
      switch (remaining) {
        case 0:
          return checkOneByte(byte1);
        case 1:
          return checkTwoBytes(byte1, UnsafeMemory.getByte(bytes, offset));
        case 2:
          return checkThreeBytes(byte1, UnsafeMemory.getByte(bytes, offset),
              UnsafeMemory.getByte(bytes, offset + 1L));
        default:
          throw new AssertionError();
      }
    }

    @Override
    int validate(int state, byte[] bytes, int offset, int length) {
      // Rejects a negative offset, a negative end, or an end past the array; length is an end
      // index, not a count.
      if ((offset | length | (bytes.length - length)) < 0) {
        throw new ArrayIndexOutOfBoundsException(
            String.format("Array length=%d, index=%d, limit=%d", bytes.length, offset, length));
      }
      // Both positions become UnsafeMemory addresses by adding the array base offset.
      long offset1 = UnsafeMemory.byteArrayBaseOffset() + offset;
      final long limit = UnsafeMemory.byteArrayBaseOffset() + length;

      if (state != 0) {
        // The previous batch left a partial character with unconsumed bytes.
        if (offset1 >= limit) {
          return state; // Partial character requiring ≥ 1 byte wouldn't advance at all.
        }
        // State layout: the low byte is the lead, bits 8-15 hold the inverted second byte and bits
        // 16-23 the third. An inverted byte of 0 or a third byte of 0 means that byte has not been
        // seen yet, since continuation bytes are 0x80..0xBF.
        byte byte1 = (byte) state;
        if (byte1 < (byte) 0xE0) {
          // 2-byte form.
          if (byte1 < (byte) 0xC2
              // Two byte form of overlong encodings.
              || UnsafeMemory.getByte(bytes, offset1++) > (byte) 0xBF) {
            return -1;
          }
        } else if (byte1 < (byte) 0xF0) {
          // 3-byte form.
          byte byte2 = (byte) ~(state >> 8);
          if (byte2 == 0) {
            byte2 = UnsafeMemory.getByte(bytes, offset1++);
            // Input ran out again, so the bytes are repacked for the next batch.
            if (offset1 >= limit) {
              return checkTwoBytes(byte1, byte2);
            }
          }
          if (byte2 > (byte) 0xBF
              // overlong encodings
              || (byte1 == (byte) 0xE0 && byte2 < (byte) 0xA0)
              // illegal surrogate pair encodings
              || (byte1 == (byte) 0xED && byte2 >= (byte) 0xA0)) {
            return -1;
          }
          if (UnsafeMemory.getByte(bytes, offset1++) > (byte) 0xBF) {
            return -1;
          }
        } else {
          // 4-byte form.
          int byte2 = (byte) ~(state >> 8);
          byte byte3 = 0;
          if (byte2 == 0) {
            byte2 = UnsafeMemory.getByte(bytes, offset1++);
            if (offset1 >= limit) {
              return checkTwoBytes(byte1, byte2);
            }
          } else {
            byte3 = (byte) (state >> 16);
          }
          if (byte3 == 0) {
            byte3 = UnsafeMemory.getByte(bytes, offset1++);
            if (offset1 >= limit) {
              return checkThreeBytes(byte1, byte2, byte3);
            }
          }
          if (byte2 > (byte) 0xBF) {
            return -1;
          }
          byte2 += 0x70;
          // Check that 1 <= plane <= 16. Tricky optimized form of:
          // if (byte1 > (byte) 0xF4 ||
          //   byte1 == (byte) 0xF0 && byte2 < (byte) 0x90 ||
          //   byte1 == (byte) 0xF4 && byte2 > (byte) 0x8F)
          if (((byte1 << 28) + byte2) >> 30 != 0 || byte3 > (byte) 0xBF) {
            return -1;
          }
          if (UnsafeMemory.getByte(bytes, offset1++) > (byte) 0xBF) {
            return -1;
          }
        }
      }

      // The normal scan resumes where the carried character ended.
      return validateUnsafe(bytes, offset1, (int) (limit - offset1));
    }
  }

  /**
   * A lone lead above 0xF4 (-12 as a signed byte) is rejected; otherwise the sign-extended byte is
   * the state.
   */
  private static int checkOneByte(int b1) {
    return b1 > -12 ? -1 : b1;
  }

  /**
   * XOR of the sign-extended values leaves b1 in bits 0-7 and the complement of b2 in bits 8-15,
   * with the higher bits clear: F0 90 gives 0x6FF0.
   */
  private static int checkTwoBytes(int b1, int b2) {
    return b1 <= -12 && b2 <= -65
        ? b1 ^ (b2 << 8)
        : -1;
  }

  /**
   * b3 << 16 puts b3 itself in bits 16-23 and makes the state negative; no packed state equals 0
   * or -1.
   */
  private static int checkThreeBytes(int b1, int b2, int b3) {
    return b1 <= -12 && b2 <= -65 && b3 <= -65
        ? b1 ^ (b2 << 8) ^ (b3 << 16)
        : -1;
  }

  /**
   * limit is an end index into bytes, not a length.
   */
  public static boolean isWellFormed(byte[] bytes, int index, int limit) {
    return validator.isValid(bytes, index, limit);
  }

  static final class SafeValidator extends Validator {

    @Override
    int validate(int state, byte[] bytes, int offset, int length) {
      if (state != 0) {
        // The previous batch left a partial character with unconsumed bytes.
        if (offset >= length) {
          return state; // Partial character requiring ≥ 1 byte wouldn't advance at all.
        }
        byte byte1 = (byte) state;
        if (byte1 < (byte) 0xE0) {
          // 2-byte form.
          if (byte1 < (byte) 0xC2
              // Two byte form of overlong encodings.
              || bytes[offset++] > (byte) 0xBF) {
            return -1;
          }
        } else if (byte1 < (byte) 0xf0) {
          // 3-byte form.
          byte byte2 = (byte) ~(state >> 8);
          if (byte2 == 0) {
            byte2 = bytes[offset++];
            if (offset >= length) {
              return checkTwoBytes(byte1, byte2);
            }
          }
          if (byte2 > (byte) 0xBF
              // overlong encodings
              || (byte1 == (byte) 0xE0 && byte2 < (byte) 0xA0)
              // illegal surrogate pair encodings
              || (byte1 == (byte) 0xED && byte2 >= (byte) 0xA0)) {
            return -1;
          }
          if (bytes[offset++] > (byte) 0xBF) {
            return -1;
          }
        } else {
          // 4-byte form.
          int byte2 = (byte) ~(state >> 8);
          byte byte3 = 0;
          if (byte2 == 0) {
            byte2 = bytes[offset++];
            if (offset >= length) {
              return checkTwoBytes(byte1, byte2);
            }
          } else {
            byte3 = (byte) (state >> 16);
          }
          if (byte3 == 0) {
            byte3 = bytes[offset++];
            if (offset >= length) {
              return checkThreeBytes(byte1, byte2, byte3);
            }
          }
          if (byte2 > (byte) 0xBF) {
            return -1;
          }
          byte2 += 0x70;
          // Check that 1 <= plane <= 16. Tricky optimized form of:
          // if (byte1 > (byte) 0xF4 ||
          //   byte1 == (byte) 0xF0 && byte2 < (byte) 0x90 ||
          //   byte1 == (byte) 0xF4 && byte2 > (byte) 0x8F) {
          if (((byte1 << 28) + byte2) >> 30 != 0 || byte3 > (byte) 0xBF) {
            return -1;
          }
          if (bytes[offset++] > (byte) 0xBF) {
            return -1;
          }
        }
      }
      return skipAscii(bytes, offset, length);
    }

    private static int skipAscii(byte[] bytes, int offset, int length) {
      while (offset < length && bytes[offset] >= 0) {
        offset++;
      }
      // Only a range holding a non-ASCII byte reaches the full scan.
      return offset >= length ? 0 : validateSafe(bytes, offset, length);
    }

    private static int validateSafe(byte[] bytes, int offset, int length) {
      while (offset < length) {
        byte byte1 = bytes[offset++];
        if (byte1 >= 0) {
          continue;
        }
        // byte1: 1xxxxxxx
        if (byte1 < (byte) 0xE0) {
          // 2-byte form.
          // byte1 < 0xE0: 110xxxxx or 10xxxxxx.
          if (offset >= length) {
            return byte1;
          }
          if (byte1 < (byte) 0xC2
              // Two byte form of overlong encodings.
              || bytes[offset++] > (byte) 0xBF) {
            return -1;
          }
        } else if (byte1 < (byte) 0xf0) {
          // 3-byte form.
          // byte1 < 0xF0: 1110 xxxx
          if (offset >= length - 1) {
            return checkTail(bytes, offset, length);
          }
          byte byte2 = bytes[offset++];
          if (byte2 > (byte) 0xBF
              // overlong encodings
              || (byte1 == (byte) 0xE0 && byte2 < (byte) 0xA0)
              // illegal surrogate pair encodings
              || (byte1 == (byte) 0xED && byte2 >= (byte) 0xA0)
              || bytes[offset++] > (byte) 0xBF) {
            return -1;
          }
        } else {
          // 4-byte form.
          if (offset >= length - 2) {
            return checkTail(bytes, offset, length);
          }
          byte byte2 = bytes[offset++];
          if (byte2 > (byte) 0xBF
              // Check that 1 <= plane <= 16. Tricky optimized form of:
              // if (byte1 > (byte) 0xF4 ||
              //   byte1 == (byte) 0xF0 && byte2 < (byte) 0x90 ||
              //   byte1 == (byte) 0xF4 && byte2 > (byte) 0x8F)
              || (((byte1 << 28) + (byte2 + 0x70)) >> 30) != 0
              || bytes[offset++] > (byte) 0xBF
              || bytes[offset++] > (byte) 0xBF) {
            return -1;
          }
        }
      }
      return 0;
    }
  }
}
