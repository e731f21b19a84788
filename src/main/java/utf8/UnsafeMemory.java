/*
 * Fetches the Unsafe instance once by reflection when the class loads, and offers raw byte and
 * long reads from byte arrays. Callers check the two has* probes first, because the readers
 * dereference UNSAFE directly and throw NullPointerException when it could not be loaded.
 */
package utf8;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Raw byte array reads through sun.misc.Unsafe. Offsets already include the array base offset.
 */
final class UnsafeMemory {
  private static final Unsafe UNSAFE = loadUnsafe();

  private UnsafeMemory() {}

  private static Unsafe loadUnsafe() {
    try {
      Field field = Unsafe.class.getDeclaredField("theUnsafe");
      field.setAccessible(true);
      return (Unsafe) field.get(null);
    } catch (Throwable e) {
      // Catching Throwable turns any failure, such as a missing field or a refused setAccessible,
      // into a null that hasMethod reports as false.
      return null;
    }
  }

  private static boolean hasMethod(String name, Class<?>... parameterTypes) {
    if (UNSAFE == null) {
      return false;
    }
    try {
      UNSAFE.getClass().getMethod(name, parameterTypes);
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  static boolean hasUnsafeArrayOperations() {
    return hasMethod("arrayBaseOffset", Class.class);
  }

  static boolean hasUnsafeMemoryOperations() {
    return hasMethod("getByte", Object.class, long.class)
        && hasMethod("getLong", Object.class, long.class);
  }

  static long byteArrayBaseOffset() {
    return UNSAFE.arrayBaseOffset(byte[].class);
  }

  static byte getByte(byte[] target, long offset) {
    return UNSAFE.getByte(target, offset);
  }

  static long getLong(byte[] target, long offset) {
    return UNSAFE.getLong(target, offset);
  }
}
