package bravirex.canyoudrawit;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an OpenGL ES 2.0 configuration with 4x multisampling, or one without multisampling when
 * the device offers none.
 */
class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {

    // EGL14.EGL_OPENGL_ES2_BIT, which EGL10 lacks.
    private static final int EGL_OPENGL_ES2_BIT = 4;

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        EGLConfig config = choose(egl, display, new int[]{
                EGL10.EGL_RED_SIZE, 5,
                EGL10.EGL_GREEN_SIZE, 6,
                EGL10.EGL_BLUE_SIZE, 5,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SAMPLE_BUFFERS, 1,
                EGL10.EGL_SAMPLES, 4,
                EGL10.EGL_NONE});
        if (config == null)
            config = choose(egl, display, new int[]{
                    EGL10.EGL_RED_SIZE, 5,
                    EGL10.EGL_GREEN_SIZE, 6,
                    EGL10.EGL_BLUE_SIZE, 5,
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE});
        if (config == null)
            throw new IllegalArgumentException("No OpenGL ES 2.0 configuration");
        return config;
    }

    /**
     * Returns the first configuration EGL lists for attribs, or null when there is none.
     */
    private EGLConfig choose(EGL10 egl, EGLDisplay display, int[] attribs) {
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!egl.eglChooseConfig(display, attribs, configs, 1, count) || count[0] == 0)
            return null;
        return configs[0];
    }
}
