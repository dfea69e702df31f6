/*
 * Checks NativeUtil's allocation, copying, referencing and reallocation on small native blocks.
 * The put helper writes the source bytes through Unsafe, and toByteArray reads blocks back for the
 * asserts. Copies that would run past the end of either block are refused, and every block is
 * freed at the end.
 */
package cattura.utils.natives;

import org.junit.jupiter.api.Test;
import sun.misc.Unsafe;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NativeUtilTest {

    /** NativeUtil has no way to write native memory from Java, so the test fills it directly. */
    private static void put(NativeUtil.Mem mem, byte[] bytes) throws ReflectiveOperationException {
        // theUnsafe is a private static field, so it is made accessible to reach the Unsafe
        // instance.
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        ((Unsafe) field.get(null)).copyMemory(bytes, Unsafe.ARRAY_BYTE_BASE_OFFSET, null, mem.getAddr(), bytes.length);
    }

    @Test
    void allocatesCopiesAndReallocates() throws ReflectiveOperationException {
        NativeUtil.Mem src = NativeUtil.malloc(4);
        NativeUtil.Mem dest = NativeUtil.calloc(8);
        put(src, new byte[] { 1, 2, 3, 4 });

        // The four bytes land at offset 2 of the zeroed eight-byte block, giving 0,0,1,2,3,4,0,0.
        assertTrue(NativeUtil.copy_into(dest, src, 2, 4));
        assertArrayEquals(new byte[] { 0, 0, 1, 2, 3, 4, 0, 0 }, dest.toByteArray());
        // A reference of 2 bytes from offset 3 sees 2 and 3.
        assertArrayEquals(new byte[] { 2, 3 }, NativeUtil.reference(dest.getAddr(), 3, 2).toByteArray());

        NativeUtil.Mem grown = NativeUtil.realloc(src, 16);
        // Only the first 4 bytes come from src; the rest of the grown block is not compared.
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Arrays.copyOf(grown.toByteArray(), 4));
        NativeUtil.free(grown, true);
        NativeUtil.free(dest, true);
    }

    @Test
    void refusesCopiesPastEitherEnd() {
        NativeUtil.Mem src = NativeUtil.calloc(4);
        NativeUtil.Mem dest = NativeUtil.calloc(8);

        // Offset 6 plus length 4 is 10, past the 8 bytes of dest.
        assertFalse(NativeUtil.copy_into(dest, src, 6, 4));
        // Length 5 is more than the 4 bytes of src.
        assertFalse(NativeUtil.copy_into(dest, src, 0, 5));
        NativeUtil.free(src, true);
        NativeUtil.free(dest, true);
    }
}
