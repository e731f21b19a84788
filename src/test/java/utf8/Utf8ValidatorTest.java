/*
 * Runs every case against both the array-index validator and the Unsafe validator, which must
 * agree. Each validate call takes a carried state and a half-open range [start, end). It returns 0
 * after a complete sequence, -1 for malformed input, and any other value for a sequence cut off at
 * the end. isValid accepts a range only when it ends in state 0.
 */
package utf8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Utf8ValidatorTest {

  private static final Utf8Validator.Validator[] VALIDATORS = {
      new Utf8Validator.SafeValidator(), new Utf8Validator.UnsafeValidator()};

  /**
   * The cast keeps the low eight bits, so 0xC2 becomes a negative byte, as in real encoded data.
   */
  private static byte[] bytes(int... values) {
    byte[] b = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      b[i] = (byte) values[i];
    }
    return b;
  }

  @Test
  public void wellFormedInputPasses() {
    assertTrue(Utf8Validator.UnsafeValidator.isSupported());
    byte[] text = "plain ASCII text, long enough for words: \u00e9 \u20ac \ud83d\ude00 end"
        .getBytes(StandardCharsets.UTF_8);
    assertTrue(Utf8Validator.isWellFormed(text, 0, text.length));
    for (Utf8Validator.Validator v : VALIDATORS) {
      assertTrue(v.isValid(text, 0, text.length));
      // Edge code points: U+0080, U+07FF, U+0800, U+FFFF, U+10000, U+10FFFF.
      assertTrue(v.isValid(bytes(0xC2, 0x80, 0xDF, 0xBF, 0xE0, 0xA0, 0x80, 0xEF, 0xBF, 0xBF,
          0xF0, 0x90, 0x80, 0x80, 0xF4, 0x8F, 0xBF, 0xBF), 0, 18));
    }
  }

  @Test
  public void malformedInputFails() {
    int[][] cases = {
        {0x80},                   // stray continuation byte
        {0x41, 0xBF, 0x41},
        {0xC0, 0xAF},             // overlong 2-byte
        {0xC1, 0xBF},
        {0xE0, 0x9F, 0xBF},       // overlong 3-byte
        {0xF0, 0x8F, 0xBF, 0xBF}, // overlong 4-byte
        {0xED, 0xA0, 0x80},       // surrogate
        {0xED, 0xBF, 0xBF},
        {0xF4, 0x90, 0x80, 0x80}, // above U+10FFFF
        {0xF5, 0x80, 0x80, 0x80},
        {0xC3, 0x41},             // missing continuation
        {0xE2, 0x82},             // cut at the end of the range
        {0xF0, 0x9F, 0x98},
        {0xC3},
    };
    for (Utf8Validator.Validator v : VALIDATORS) {
      for (int[] c : cases) {
        byte[] b = bytes(c);
        assertFalse(v.getClass().getSimpleName() + " " + java.util.Arrays.toString(c),
            v.isValid(b, 0, b.length));
      }
    }
  }

  @Test
  public void asciiRunScanStopsAtEveryHighByte() {
    for (Utf8Validator.Validator v : VALIDATORS) {
      for (int start = 0; start < 8; start++) {
        // Starts 0 to 7 cover every offset modulo 8, so any whole-word ASCII scan meets the high
        // byte at each position in a word; at stops at 38 so that at + 1 stays inside the array.
        for (int at = start; at < 39; at++) {
          byte[] b = new byte[40];
          java.util.Arrays.fill(b, (byte) 'a');
          b[at] = (byte) 0xC3;
          b[at + 1] = (byte) 0xA9;
          assertTrue(v.isValid(b, start, b.length));
          b[at] = (byte) 0x80;
          assertFalse("stray at " + at + " from " + start, v.isValid(b, start, b.length));
        }
      }
    }
  }

  @Test
  public void sequenceSplitAcrossBatchesCarriesState() {
    byte[][] sequences = {bytes(0xE2, 0x82, 0xAC), bytes(0xF0, 0x9F, 0x98, 0x80)};
    for (Utf8Validator.Validator v : VALIDATORS) {
      for (byte[] s : sequences) {
        for (int cut1 = 1; cut1 < s.length; cut1++) {
          for (int cut2 = cut1; cut2 < s.length; cut2++) {
            // When cut2 equals cut1 the middle batch is empty, and it must still report an
            // unfinished sequence.
            int state = v.validate(0, s, 0, cut1);
            assertTrue(state != 0 && state != -1);
            state = v.validate(state, s, cut1, cut2);
            assertTrue(state != 0 && state != -1);
            assertEquals(0, v.validate(state, s, cut2, s.length));
          }
        }
        // A carried state that meets a wrong byte is malformed.
        int state = v.validate(0, s, 0, 1);
        assertEquals(-1, v.validate(state, bytes(0x41), 0, 1));
      }
    }
  }

  @Test
  public void rangeInsideArray() {
    byte[] b = bytes(0x80, 0x41, 0xE2, 0x82, 0xAC, 0x42, 0xFF);
    for (Utf8Validator.Validator v : VALIDATORS) {
      // Indices 1 to 5 hold 0x41, a three-byte sequence and 0x42. Starting at 0 takes in the stray
      // 0x80, ending at 7 takes in the 0xFF, and ending at 4 cuts the sequence.
      assertTrue(v.isValid(b, 1, 6));
      assertFalse(v.isValid(b, 0, 6));
      assertFalse(v.isValid(b, 1, 7));
      assertFalse(v.isValid(b, 1, 4));
    }
  }

  @Test(expected = ArrayIndexOutOfBoundsException.class)
  public void unsafeEndBeyondArrayThrows() {
    // An end past the array throws here rather than reading beyond it.
    new Utf8Validator.UnsafeValidator().validate(0, new byte[4], 0, 5);
  }
}
