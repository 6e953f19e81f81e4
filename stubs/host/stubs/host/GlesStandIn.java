// Stand-in for the device's OpenGL ES driver: answers the GL limits that the app reads, which Robolectric
// leaves at zero.
package stubs.host;

import android.opengl.GLES20;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class GlesStandIn extends ShadowGLES20 {
    /** A common maximum texture size of phone GPUs. */
    public static final int MAX_TEXTURE_SIZE = 4096;

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (pname == GLES20.GL_MAX_TEXTURE_SIZE) {
            params[offset] = MAX_TEXTURE_SIZE;
        }
    }
}
