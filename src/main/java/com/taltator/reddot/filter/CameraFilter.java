/*
 * Builds one GL ES 2 program per filter id: a shared vertex shader spans a full-screen quad and
 * maps its corners through the camera's transform matrix, and the fragment shader is HEADER, then
 * body(id), then a tail that outputs c. draw binds the external camera texture and sets the
 * uniforms from the static value1 and value2, which all instances share, and from the view size.
 * Construction, draw and release all need a current GL context on the calling thread.
 */
package com.taltator.reddot.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.taltator.reddot.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * One GL program that draws the camera texture on a full-screen quad through the fragment shader
 * of one filter, with value1, value2 and the view size as uniforms.
 */
public class CameraFilter {

    /**
     * Static and read at every draw, so a new value shows on the next frame without rebuilding the
     * program.
     */
    public static float value1;
    public static float value2;

    /**
     * Quad positions run from -1 to 1; *0.5+0.5 maps them to 0..1 before the camera matrix, e.g.
     * corner (-1,-1) becomes (0,0).
     */
    private static final String VERTEX = "attribute vec2 position;uniform mat4 matrix;varying vec2 uv;"
            + "void main(){gl_Position=vec4(position,0.0,1.0);"
            + "uv=(matrix*vec4(position*0.5+0.5,0.0,1.0)).xy;}";
    // Each filter's body starts with c, the camera's color at uv, and leaves the color to show in c.
    private static final String HEADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;uniform samplerExternalOES camera;uniform float value1;"
            + "uniform float value2;uniform vec2 size;varying vec2 uv;const vec3 W=vec3(0.299,0.587,0.114);"
            + "vec3 at(vec2 p){return texture2D(camera,p).rgb;}void main(){vec3 c=at(uv);";
    /**
     * Four corners of two floats at four bytes each make 32 bytes, in triangle-strip order; put
     * leaves the buffer position at 8, hence the rewind in draw.
     */
    private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});

    /** The fragment shader body of each filter item of R.menu.filter. */
    private static String body(int id) {
        // An id not listed here, such as R.id.filter0, gets an empty body, so c stays the camera
        // color. Worked cases: filter4 with n=10 maps uv 0.37 to floor(3.7)/10=0.3; filter6 with
        // value1=0.5 and value2=1 leaves c unchanged; filter17 maps luminance sum l=0 to blue, 1.5
        // to green and 3 to red.
        switch (id) {
            case R.id.filter1: return "c*=1.0-value1*10.0*step(0.5,fract(uv.y*value2));";
            case R.id.filter2: return "c=at(uv+vec2(sin(uv.y*value1*20.0)*value2*0.01,0.0));";
            case R.id.filter4: return "vec2 n=vec2(value1,value2);c=at(floor(uv*n)/n);";
            case R.id.filter5: return "c=pow(at(floor(uv/value1)*value1),vec3(value2));";
            case R.id.filter6: return "c=(mix(vec3(dot(c,W)),c,value2)-0.5)*value1*2.0+0.5;";
            case R.id.filter7: return "float l=(c.r+c.g+c.b)*value1;c=vec3(l+value2,l,l-value2);";
            case R.id.filter8: return "c=vec3(at(uv+vec2(value2,0.0)).r,c.g,at(uv-vec2(value2,0.0)).b)"
                    + "*(0.9+0.1*sin(uv.y*size.y*0.5+value1));";
            case R.id.filter11: return "vec2 d=(uv-0.5)/value1;float s=sin(value2),k=cos(value2);"
                    + "c=at(vec2(d.x*k-d.y*s,d.x*s+d.y*k)+0.5);";
            case R.id.filter12: return "c=1.0-c;";
            case R.id.filter13: return "c=at(vec2(0.5-abs(uv.x-0.5),uv.y));";
            case R.id.filter14: return "c=vec3(c.r*value1+(c.g+c.b)*value2*0.5,c.g*value2,c.b*value2);";
            case R.id.filter15: return "c=vec3(dot(c,W));";
            // value1 is the number of levels: with value2=1 and value1=4, c=0.5 gives
            // floor(2.5)/4=0.5.
            case R.id.filter16: return "c=floor(pow(c,vec3(1.0/value2))*value1+0.5)/value1;";
            case R.id.filter17: return "float l=dot(c,W)*3.0;c=clamp(vec3(l-1.5,1.5-abs(l-1.5),1.5-l),0.0,1.0);";
            case R.id.filter18: return "c=abs(at(uv+1.0/size)-at(uv-1.0/size))*4.0;";
            case R.id.filter19: return "c+=(fract(sin(dot(uv*value1,vec2(12.9898,78.233)))*43758.5453)-0.5)*value2;";
            case R.id.filter20: return "c=vec3(0.1,1.0,0.1)*dot(c,W)*2.0;";
            default: return "";
        }
    }

    /**
     * The order fixes the indexes used in draw: 0 matrix, 1 value1, 2 value2, 3 size.
     */
    private static final String[] UNIFORMS = {"matrix", "value1", "value2", "size"};

    public final int id;
    private final int program;
    private final int position;
    private final int[] uniforms = new int[UNIFORMS.length];

    public CameraFilter(int id) {
        this.id = id;
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER,
                HEADER + body(id) + "gl_FragColor=vec4(c,1.0);}"));
        GLES20.glLinkProgram(program);
        position = GLES20.glGetAttribLocation(program, "position");
        // Looked up once after linking; a uniform the body never uses, such as value1 for
        // filter12, yields -1, and glUniform calls on location -1 are ignored.
        for (int i = 0; i < uniforms.length; i++) uniforms[i] = GLES20.glGetUniformLocation(program, UNIFORMS[i]);
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * texture must be the external OES texture that the camera SurfaceTexture fills; width and
     * height feed the size uniform that filter8 and filter18 use for per-pixel steps.
     */
    public void draw(int texture, float[] matrix, int width, int height) {
        GLES20.glUseProgram(program);
        GLES20.glEnableVertexAttribArray(position);
        // position(0) rewinds QUAD, whose position was left at its end by the put.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, QUAD.position(0));
        GLES20.glUniformMatrix4fv(uniforms[0], 1, false, matrix, 0);
        GLES20.glUniform1f(uniforms[1], value1);
        GLES20.glUniform1f(uniforms[2], value2);
        GLES20.glUniform2f(uniforms[3], width, height);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void release() {
        // Has to run on the same GL thread, before a new filter replaces this one.
        GLES20.glDeleteProgram(program);
    }
}
