/*
 * Draws frames that arrive as Android HardwareBuffers onto a GL surface, with an optional text
 * watermark blended into the top-left corner. The surface callbacks drive everything:
 * onSurfaceCreated builds the shaders, textures and vertex arrays through initPrograms, and
 * onSurfaceChanged sizes the video quad and sets the pixel-to-clip matrix. onDrawFrame then draws
 * the video quad and the watermark quad, using one shared program and one shared index buffer. A
 * buffer given to bindHardwareBuffer goes to HardwareBufferPatch together with the video texture,
 * and the returned EGL image handle is kept; if no texture exists yet, the buffer is parked in
 * pendingBuffer. Drawing happens only while textureId, eglImage and imageReady all show a bound
 * image, and releaseGl resets every GL object so the setup can run again.
 */
package com.cocos.remoterender.client.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.HardwareBuffer;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.util.Log;

import com.cocos.remoterender.client.none.GlRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WatermarkTextureRenderer implements GlRenderer {

    public static final String TAG = "TextureRenderer";

    public static final boolean DEBUG = false;
    public static final int BYTES_PER_PIXEL = 4;
    public static final int COORDS_PER_VERTEX = 2;

    /**
     * Pixel size of the watermark bitmap, set by createWatermarkTexture and read by
     * createWatermarkBuffers to size the watermark quad; both stay 0 while the watermark is off.
     */
    public int watermarkWidth = 0;
    public int watermarkHeight = 0;
    /**
     * Current surface size in pixels, set in onSurfaceChanged; updateVideoVertices and the uScreen
     * matrix are built from these fields, so they must be set before either runs.
     */
    public int viewWidth = 0;
    public int viewHeight = 0;

    // 纹理对象，将缓冲图像当作纹理使用的对象，需要对这个对象进行绑定
    public int textureId = 0;
    // 水印纹理，如果开启了水印，则会创建此纹理对象，包含水印的图像
    public int watermarkTexture = 0;
    // eglImage，绑定缓冲图像的对象，使用 eglImage 再绑定到纹理对象上
    public long eglImage = 0;

    /**
     * The program uses -1 as its empty value while the shader handles use 0; releaseGl tests only
     * program, so the shaders are deleted only together with a program.
     */
    public int vertexShader = 0;
    public int fragmentShader = 0;
    public int program = -1;

    // 视频的顶点数组对象，保存图像平面的顶点数据
    public int videoVao = 0;
    // 水印图像的顶点数组对象，保存图像平面的顶点数据
    public int watermarkVao = 0;
    // 视频的顶点缓冲对象，包含图像平面的顶点数据
    public int videoVbo = 0;
    // 水印图像的顶点缓冲对象，包含图像平面的顶点数据
    public int watermarkVbo = 0;
    // 图元索引缓冲对象，保存图像平面的绘制逻辑，两个渲染对象需要共用
    public int indexBuffer = 0;

    /**
     * Locations looked up from the linked program; they must be filled before createVideoBuffers
     * and createWatermarkBuffers record the attribute layout, and releaseGl resets them to -1.
     */
    public int positionLocation = -1;
    public int texPosLocation = -1;
    public int textureLocation = -1;

    /**
     * AtomicBoolean makes changes visible across threads; bindHardwareBuffer sets imageReady only
     * when a nonzero EGL image comes back, and releaseEglImage always clears it.
     */
    public final AtomicBoolean surfaceCreated =  new AtomicBoolean(false);
    public final AtomicBoolean imageReady =  new AtomicBoolean(false);

    public FrameListener frameListener;
    public SizeListener sizeListener;

    /**
     * createTexture reads only the GL_TEXTURE_MIN_FILTER and GL_TEXTURE_MAG_FILTER keys; it
     * ignores any other key.
     */
    public Map<Integer, Integer> texParameters;
    /**
     * Buffer waiting for a video texture: bindHardwareBuffer stores it while textureId is 0, and
     * initPrograms binds it once the texture exists.
     */
    public HardwareBuffer pendingBuffer;
    /**
     * Null counts as disabled, because isWatermarkEnabled turns null into true; the watermark
     * appears only if this is set to false before setup.
     */
    public Boolean watermarkDisabled;

    public interface SizeListener {
        void onSizeChanged(int width, int height);
    }

    public interface FrameListener {
        void beforeFrame();

        void afterFrame();

        void release();
    }

    /**
     * Returns the new shader handle or throws; on a failed compile the handle is deleted before
     * the throw, and the info log goes into the exception message.
     */
    public final int compileShader(final int type, final String shader) {
        int shaderHandle = GLES30.glCreateShader(type);
        if (0 == shaderHandle) {
            throw new RuntimeException("Error creating shader!");
        }

        GLES30.glShaderSource(shaderHandle, shader);
        GLES30.glCompileShader(shaderHandle);

        int[] compileStatus = new int[1];
        GLES30.glGetShaderiv(shaderHandle, GLES30.GL_COMPILE_STATUS, compileStatus, 0);
        if (0 == compileStatus[0]) {
            String info = GLES30.glGetShaderInfoLog(shaderHandle);
            GLES30.glDeleteShader(shaderHandle);
            throw new RuntimeException("Error compiling shader: " + info);
        }

        return shaderHandle;
    }

    /**
     * Links the two compiled shaders into a new program and returns it; on a link failure the
     * program is deleted and its log is thrown, and the caller keeps both shader handles.
     */
    public final int linkProgram(final int verShader, final int fragShader) {
        int programHandle = GLES30.glCreateProgram();
        if (0 == programHandle) {
            throw new RuntimeException("Error creating program!");
        }

        GLES30.glAttachShader(programHandle, verShader);
        GLES30.glAttachShader(programHandle, fragShader);
        GLES30.glLinkProgram(programHandle);

        int[] linkStatus = new int[1];
        GLES30.glGetProgramiv(programHandle, GLES30.GL_LINK_STATUS, linkStatus, 0);
        if (0 == linkStatus[0]) {
            String info = GLES30.glGetProgramInfoLog(programHandle);
            GLES30.glDeleteProgram(programHandle);
            throw new RuntimeException("Error in program linking: " + info);
        }

        return programHandle;
    }

    /**
     * Deleting the old texture first lets this run again on a new surface without leaking the
     * previous texture name.
     */
    public final void createTexture() {
        destroyTexture();

        Log.i(TAG, "createTexture...");
        int tmp[] = {0};
        GLES30.glGenTextures(1, tmp, 0);
        textureId = tmp[0];
        // textureId stays 0 on failure, which makes bindHardwareBuffer park incoming buffers and
        // makes onDrawFrame skip the video draw.
        if (tmp[0] == 0) {
            Log.e(TAG, "glGenTextures failed!");
            return;
        }

        // glBind 是对全局变量 bindTexture / bindBuffer / bindVertexArray / bindRenderbuffer 进行赋值，赋值为 0 也属于没有绑定
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        // Nearest filtering is the default, and each filter is replaced only when the map has that
        // key; for example, a map holding just GL_TEXTURE_MIN_FILTER → GL_LINEAR gives linear
        // minification and nearest magnification.
        int min = GLES30.GL_NEAREST, mag = GLES30.GL_NEAREST;
        if (texParameters != null) {
            if (texParameters.containsKey(GLES30.GL_TEXTURE_MIN_FILTER)) {
                min = texParameters.get(GLES30.GL_TEXTURE_MIN_FILTER);
                Log.d(TAG, "glTexParameteri(GLES30.GL_TEXTURE_MIN_FILTER, " + min + ");");
            }
            if (texParameters.containsKey(GLES30.GL_TEXTURE_MAG_FILTER)) {
                mag = texParameters.get(GLES30.GL_TEXTURE_MAG_FILTER);
                Log.d(TAG, "glTexParameteri(GLES30.GL_TEXTURE_MAG_FILTER, " + mag + ");");
            }
        }
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, min);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, mag);
    }

    public final void destroyTexture() {
        if (0 == textureId) {
            return;
        }

        Log.d(TAG, "destroyTexture");
        int[] ids = new int[1];
        ids[0] = textureId;
        GLES30.glDeleteTextures(1, ids, 0);
        textureId = 0;
    }

    /**
     * This has a side effect: a null field is written as true, so after the first call the field
     * is never null.
     */
    public final boolean isWatermarkEnabled() {
        if (watermarkDisabled == null) {
            watermarkDisabled = true;
        }
        return !watermarkDisabled;
    }

    public final void createWatermarkTexture() {
        // 创建 paint，相当于是笔
        Paint paint = new Paint();
        // 设置笔刷大小等参数
        paint.setTextSize(30);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(5);
        paint.setAntiAlias(true);
        // 为了获得 bitmap 的大小，可以抽出来根据字符串的长度获取画布大小
        String strWatermark = "[Dev] Version: 0.9.5";
        // Width is the measured text width and height runs from ascent to descent, both rounded
        // up. Ascent is negative, so drawing at y = -ascent puts the tallest glyph against the top
        // row; ascent -28 and descent 7 give a height of 35 and a baseline at 28.
        float w = paint.measureText(strWatermark);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float h = fm.descent - fm.ascent;
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(w), (int) Math.ceil(h), Bitmap.Config.ARGB_8888);
        // 创建一张画布绑定到这个 bitmap 上
        Canvas canvas = new Canvas(bitmap);
        // 先绘制一次蓝色，绘制蓝色的描边。再绘制一次这个就是实现文字描边的效果。
        canvas.drawText(strWatermark, 0, -fm.ascent, paint);
        // The same text is drawn again, filled in white over the blue stroke, so the blue shows
        // only as an outline around the glyphs.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // 使用画布在bitmap上写字，第一个参数是要写的字符串对象，第二、三个参数是文字基线起点的坐标
        canvas.drawText(strWatermark, 0, -fm.ascent, paint);
        int[] ids = new int[1];
        GLES30.glGenTextures(1, ids, 0);
        watermarkTexture = ids[0];
        // This binding replaces whatever texture was bound on the current unit; onDrawFrame
        // rebinds the right texture before each draw.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, watermarkTexture);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);
        // 通过 bitmap 创建一个纹理对象
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
        // 获得 bitmap 的大小用于绘制
        watermarkWidth = bitmap.getWidth();
        watermarkHeight = bitmap.getHeight();
        // GLUtils.texImage2D has already copied the pixels into the texture, so the bitmap memory
        // can be freed.
        bitmap.recycle();
    }

    public final void destroyWatermarkTexture() {
        if (0 == watermarkTexture) {
            return;
        }

        Log.d(TAG, "destroyWatermarkTexture");
        int[] ids = new int[1];
        ids[0] = watermarkTexture;
        GLES30.glDeleteTextures(1, ids, 0);
        watermarkTexture = 0;
    }

    /**
     * Both names must match attributes declared in the vertex shader built in initPrograms; a name
     * that isn't found yields -1.
     */
    public final void queryAttributeLocations() {
        positionLocation = GLES30.glGetAttribLocation(program, "aPosition");
        texPosLocation = GLES30.glGetAttribLocation(program, "aTexPos");
    }

    public final void bindTextureUniform() {
        // This must run after glUseProgram, because glUniform1i writes to the program currently in
        // use.
        textureLocation = GLES30.glGetUniformLocation(program, "uTexture");
        // webgl: gl.uniform1i(location, v0)
        // GL ES: glUniform1i(GLint location, GLint v0)
        // 采样器 uTexture 的类型是 sampler2D，这里让它使用纹理单元 0。
        GLES30.glUniform1i(textureLocation, 0);
    }

    /**
     * 根据画面大小更新视频平面的顶点数据
     */
    public final void updateVideoVertices(int videoWidth, int videoHeight) {
        // Each vertex is x, y in pixels followed by u, v, and positions come from viewWidth and
        // viewHeight, so a 1080x1920 view puts vertex 3 at (1080, 1920). The top edge (y = 0)
        // samples v = 1 and the bottom samples v = 0, which flips the image vertically.
        float[] VERTEX = {
                //  aPosition   aTexPos
                0, 0,         0, 1,         // 0
                0, viewHeight, 0, 0,         // 1
                viewWidth, 0,   1, 1,         // 2
                viewWidth, viewHeight, 1, 0, // 3
        };

        FloatBuffer dataBuffer = ByteBuffer.allocateDirect(4 * VERTEX.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
        dataBuffer.put(VERTEX);
        dataBuffer.position(0);

        GLES30.glBindVertexArray(videoVao);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, videoVbo);
        // The 64 bytes written here (16 floats × 4) match the size reserved in createVideoBuffers;
        // the VAO keeps its attribute pointers into this same buffer, so only the data changes.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, dataBuffer.capacity() * 4, dataBuffer, GLES30.GL_STATIC_DRAW);
        dataBuffer.clear();
        GLES30.glBindVertexArray(0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
    }

    public final void onVertexSetup() {
    }

    public final void createVideoBuffers() {
        int[] tmp = new int[1];
        GLES30.glGenVertexArrays(1, tmp, 0);
        videoVao = tmp[0];
        // glBind 是对全局变量 bindTexture / bindBuffer / bindVertexArray / bindRenderbuffer 进行赋值，赋值为 0 也属于没有绑定
        GLES30.glBindVertexArray(videoVao);

        // 用于视频纹理的顶点缓冲对象，纹理贴图是需要翻转的
        GLES30.glGenBuffers(1, tmp, 0);
        videoVbo = tmp[0];

        // 这里只是设置数组缓冲 GLES20.GL_ARRAY_BUFFER 的大小，用于后续更新顶点信息。第 3 个参数使用 null 表示不初始化任何信息。
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, videoVbo);
        // Reserves 4 vertices × 4 floats × 4 bytes = 64 bytes with no data; updateVideoVertices
        // fills them once the view size is known.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, 4 * 2 * 4 * 2, null, GLES30.GL_STATIC_DRAW);

        // 逆时针绘制两个三角形
        short[] drawIdx = new short[]{
                0, 1, 3, 3, 2, 0
        };

        // Indices 0,1,3 and 3,2,0 split the quad along the diagonal from vertex 0 (top-left) to
        // vertex 3 (bottom-right), giving six indices, the count both glDrawElements calls use.
        ShortBuffer indexes = ByteBuffer.allocateDirect(2 * drawIdx.length).order(ByteOrder.nativeOrder()).asShortBuffer().put(drawIdx);
        indexes.position(0);
        int[] ids = new int[1];
        GLES30.glGenBuffers(1, ids, 0);
        indexBuffer = ids[0];
        // Binding the element buffer while videoVao is bound records it in that VAO, so a later
        // draw needs only glBindVertexArray.
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, indexes.capacity() * 2, indexes, GLES30.GL_STATIC_DRAW);
        indexes.clear();

        GLES30.glEnableVertexAttribArray(positionLocation);
        // The stride is 4 × (2 × 2) = 16 bytes per vertex; the position starts at byte 0 and the
        // texture coordinate at byte 8.
        GLES30.glVertexAttribPointer(positionLocation, COORDS_PER_VERTEX, GLES30.GL_FLOAT, false, 4 * (COORDS_PER_VERTEX * 2), 0);
        GLES30.glEnableVertexAttribArray(texPosLocation);
        GLES30.glVertexAttribPointer(texPosLocation, COORDS_PER_VERTEX, GLES30.GL_FLOAT, false, 4 * (COORDS_PER_VERTEX * 2), COORDS_PER_VERTEX * 4);
        // The VAO is unbound before the element buffer is reset to 0; reversing the order would
        // detach the index buffer from the VAO.
        GLES30.glBindVertexArray(0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0);

        onVertexSetup();
    }

    public final void createWatermarkBuffers() {
        // When the watermark is off, watermarkVao and watermarkVbo stay 0 and no watermark quad is
        // set up.
        if (!isWatermarkEnabled()) {
            return;
        }

        int[] tmp = new int[1];
        GLES30.glGenVertexArrays(1, tmp, 0);
        watermarkVao = tmp[0];
        // glBind 是对全局变量 bindTexture / bindBuffer / bindVertexArray / bindRenderbuffer 进行赋值，赋值为 0 也属于没有绑定
        GLES30.glBindVertexArray(watermarkVao);

        // 用于水印纹理的顶点缓冲对象
        GLES30.glGenBuffers(1, tmp, 0);
        watermarkVbo = tmp[0];

        // Insets the quad 5 pixels from each bitmap edge while the texture coordinates still span
        // 0..1, so the whole bitmap is squeezed into the smaller quad. A 280×35 bitmap gives a
        // quad from (5, 5) to (275, 30) at the top-left of the view. createWatermarkTexture must
        // have set the size first.
        float offset = 5.0f;
        // Unlike the video quad, v = 0 sits at the top edge here, which matches the row order of
        // the uploaded bitmap, so the text appears upright.
        float[] data = {
                offset, offset,                     0, 0,
                offset, watermarkHeight - offset,   0, 1,
                watermarkWidth - offset, offset,    1, 0,
                watermarkWidth - offset, watermarkHeight - offset,    1, 1,
        };

        FloatBuffer dataBuffer = ByteBuffer.allocateDirect(4 * data.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
        dataBuffer.put(data).position(0);

        GLES30.glBindVertexArray(watermarkVao);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, watermarkVbo);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, dataBuffer.capacity() * 4, dataBuffer, GLES30.GL_STATIC_DRAW);
        dataBuffer.clear();

        // indexBuffer must already exist, so createVideoBuffers has to run first; the same element
        // buffer is recorded in this VAO as well.
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        // 前 2 个参数表示顶点坐标，后 2 个参数表示顶点纹理坐标
        GLES30.glEnableVertexAttribArray(positionLocation);
        GLES30.glVertexAttribPointer(positionLocation, COORDS_PER_VERTEX, GLES30.GL_FLOAT, false, 4 * (COORDS_PER_VERTEX * 2), 0);
        GLES30.glEnableVertexAttribArray(texPosLocation);
        GLES30.glVertexAttribPointer(texPosLocation, COORDS_PER_VERTEX, GLES30.GL_FLOAT, false, 4 * (COORDS_PER_VERTEX * 2), COORDS_PER_VERTEX * 4);
        GLES30.glBindVertexArray(0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0);

        onVertexSetup();
    }

    /**
     * Each handle is deleted only when nonzero and then reset to 0, so repeated calls do nothing
     * extra and the create methods can run again.
     */
    public final void releaseBuffers() {
        if (videoVao != 0) {
            int[] ids = new int[1];
            ids[0] = videoVao;
            GLES30.glDeleteVertexArrays(1, ids, 0);
            videoVao = 0;
        }
        if (watermarkVao != 0) {
            int[] ids = new int[1];
            ids[0] = watermarkVao;
            GLES30.glDeleteVertexArrays(1, ids, 0);
            watermarkVao = 0;
        }
        if (videoVbo != 0) {
            int[] ids = new int[1];
            ids[0] = videoVbo;
            GLES30.glDeleteBuffers(1, ids, 0);
            videoVbo = 0;
        }
        if (watermarkVbo != 0) {
            int[] ids = new int[1];
            ids[0] = watermarkVbo;
            GLES30.glDeleteBuffers(1, ids, 0);
            watermarkVbo = 0;
        }
        if (indexBuffer != 0) {
            int[] ids = new int[1];
            ids[0] = indexBuffer;
            GLES30.glDeleteBuffers(1, ids, 0);
            indexBuffer = 0;
        }
    }

    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    public void setSizeListener(SizeListener listener) {
        sizeListener = listener;
    }

    public void setSurfaceCreated(boolean val) {
        surfaceCreated.set(val);
    }

    public boolean isSurfaceCreated() {
        return surfaceCreated.get();
    }

    public void setImageReady(boolean val) {
        imageReady.set(val);
    }

    public boolean isImageReady() {
        return imageReady.get();
    }

    public void setTexParameters(Map<Integer, Integer> texParameters) {
        this.texParameters = texParameters;
    }

    /**
     * Does the full setup for a fresh GL context, calling releaseGl first to drop handles from an
     * earlier run. Attribute locations come before the buffers that record them. Textures come
     * before buffers because the watermark quad needs the bitmap size. The video texture must
     * exist before the pending buffer is bound.
     */
    public void initPrograms() {
        releaseGl();

        // The shaders use GLSL ES 1.00 syntax (attribute, varying, gl_FragColor), which is how a
        // source without a version line is compiled.
        vertexShader = compileShader(GLES30.GL_VERTEX_SHADER,
                "uniform mat4 uScreen;\n" +
                        "attribute vec2 aPosition;\n" +
                        "attribute vec2 aTexPos;\n" +
                        "varying vec2 vTexPos;\n" +
                        "void main() {\n" +
                        "  vTexPos = aTexPos;\n" +
                        "  gl_Position = uScreen * vec4(aPosition.xy, 0.0, 1.0);\n" +
                        "}"
        );
        fragmentShader = compileShader(GLES30.GL_FRAGMENT_SHADER,
                "precision mediump float;\n" +
                        "uniform sampler2D uTexture;\n" +
                        "varying vec2 vTexPos;\n" +
                        "void main(void)\n" +
                        "{\n" +
                        "  gl_FragColor = texture2D(uTexture, vTexPos);\n" +
                        "}"
        );
        this.program = linkProgram(vertexShader, fragmentShader);
        // The program is made current here, before bindTextureUniform; it stays current for the
        // uScreen upload in onSurfaceChanged and for every draw.
        GLES30.glUseProgram(program);

        queryAttributeLocations();
        bindTextureUniform();

        // 请确保纹理在缓冲之前创建
        createTexture();
        if (isWatermarkEnabled()) {
            createWatermarkTexture();
        }
        // Only flat 2D quads are drawn, so depth and stencil tests are switched off.
        GLES30.glDisable(GLES30.GL_STENCIL_TEST);
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
        createVideoBuffers();
        createWatermarkBuffers();
        // Unit 0 matches the value written to uTexture in bindTextureUniform.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);

        // A buffer that arrived before the texture existed is attached now.
        if (pendingBuffer != null) {
            bindHardwareBuffer(pendingBuffer);
        }
    }

    /**
     * Every step checks for its empty value before deleting, so this can run repeatedly; like
     * every GL call here, it needs the GL context current on the calling thread.
     */
    public void releaseGl() {
        if (program != -1) {
            Log.d(TAG, "tearDown");
            GLES30.glDeleteProgram(program);
            program = -1;
            GLES30.glDeleteShader(vertexShader);
            vertexShader = 0;
            GLES30.glDeleteShader(fragmentShader);
            fragmentShader = 0;
        }

        releaseBuffers();
        destroyTexture();
        if (isWatermarkEnabled()) {
            destroyWatermarkTexture();
        }

        releaseEglImage();

        positionLocation = -1;
        texPosLocation = -1;
        textureLocation = -1;
    }

    /**
     * Deletes the image through HardwareBufferPatch when one exists and always clears imageReady,
     * so onDrawFrame stops drawing video until a new buffer is bound.
     */
    public void releaseEglImage() {
        if (eglImage != 0) {
            Log.d(TAG, "releaseSharedEGLImage, destroyEGLImage: " + eglImage);
            HardwareBufferPatch.destroyEGLImage(eglImage);
            eglImage = 0;
        }
        imageReady.set(false);
    }

    /**
     * Drops the previous image first, then either hands the buffer and textureId to
     * HardwareBufferPatch or keeps the buffer for initPrograms. A returned handle of 0 leaves
     * imageReady false, and pendingBuffer is cleared either way, so that buffer is not tried
     * again.
     */
    public void bindHardwareBuffer(HardwareBuffer buffer) {
        releaseEglImage();

        if (textureId == 0) {
            pendingBuffer = buffer;
        } else {
            eglImage = HardwareBufferPatch.bindHardwareBufferReturnEGLImage(textureId, buffer);
            if (eglImage != 0) {
                imageReady.set(true);
            }
            pendingBuffer = null;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d(TAG, "onSurfaceCreated");
        initPrograms();
        // The flag is set only after initPrograms returns without throwing, so setting it here
        // means the program, textures and buffers exist.
        surfaceCreated.set(true);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(TAG, "onSurfaceChanged, width=" + width + ", height=" + height);

        // 更新画面大小以及视频平面的顶点数据
        viewWidth = width;
        viewHeight = height;
        // The view size is stored before updateVideoVertices because the vertex positions are read
        // from these fields.
        updateVideoVertices(width, height);
        GLES30.glViewport(0, 0, viewWidth, viewHeight);

        // uScreen 将像素坐标映射到裁剪坐标，原点在左上角，y 轴向下
        int uScreen = GLES30.glGetUniformLocation(program, "uScreen");
        float[] aScreen = new float[4 * 4];
        // The matrix is column-major, so indices 12 and 13 hold the translation: clip x = 2x/w - 1
        // and clip y = 1 - 2y/h. With w = 1080 and h = 1920, pixel (0, 0) maps to (-1, 1), (540,
        // 960) to (0, 0) and (1080, 1920) to (1, -1).
        aScreen[0] = 2f / viewWidth;
        aScreen[5] = -2f / viewHeight;
        aScreen[12] = -1f;
        aScreen[13] = 1f;
        aScreen[15] = 1f;
        // glUniformMatrix4fv(GLint uScreen, GLsizei count, GLbool transpose, const GLfloat *value);
        // uScreen 表示 uniform 变量的位置
        // count 表示要修改的矩阵数量
        // transpose 表示是否要转置矩阵，并将它作为 uniform 变量的值。必须为 GL_FALSE。
        // value 表示 count 个元素的指针用来更新指定 uniform 变量。
        FloatBuffer dataBuffer = ByteBuffer.allocateDirect(4 * aScreen.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
        dataBuffer.put(aScreen).position(0);
        // 16 floats / 4 / 4 gives a count of one matrix.
        GLES30.glUniformMatrix4fv(uScreen, dataBuffer.limit() / 4 / 4, false, dataBuffer);
        dataBuffer.clear();

        // The listener runs after the viewport, vertices and matrix are already updated to the new
        // size.
        if (sizeListener != null) {
            sizeListener.onSizeChanged(viewWidth, viewHeight);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (frameListener != null) {
            frameListener.beforeFrame();
        }

        // Every frame starts from transparent black, so the surface shows nothing while no image
        // is ready.
        GLES30.glClearColor(0, 0, 0, 0);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

        // All three conditions must hold: a texture, an EGL image handle, and the ready flag;
        // releaseEglImage clears the last two together.
        if (eglImage != 0 && textureId != 0 && imageReady.get()) {
            // 关闭混合，绘制时不混合透明度
            GLES30.glDisable(GLES30.GL_BLEND);
            // 绑定纹理。glDraw* 中就是使用当前已经绑定的纹理对象作为贴图
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
            GLES30.glBindVertexArray(videoVao);
            // Six unsigned-short indices starting at offset 0 of the element buffer recorded in
            // the VAO, which draws both triangles of the quad.
            GLES30.glDrawElements(GLES30.GL_TRIANGLES, 6, GLES30.GL_UNSIGNED_SHORT, 0);
            // The watermark is blended over the video. Its texture comes from a bitmap, so its
            // alpha is premultiplied.
            if (isWatermarkEnabled()) {
                GLES30.glEnable(GLES30.GL_BLEND);
                // With premultiplied colour, the result is src + dst × (1 - srcAlpha): a
                // transparent watermark pixel leaves the video unchanged, and an opaque one
                // replaces it. Blending stays enabled after the frame and is switched off again
                // before the next video draw.
                GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA);
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, watermarkTexture);
                GLES30.glBindVertexArray(watermarkVao);
                GLES30.glDrawElements(GLES30.GL_TRIANGLES, 6, GLES30.GL_UNSIGNED_SHORT, 0);
            }
        }

        // afterFrame runs whether or not anything was drawn this frame.
        if (frameListener != null) {
            frameListener.afterFrame();
        }
    }

    @Override
    public void onRelease() {
        if (frameListener != null) {
            frameListener.release();
        }
    }

    @Override
    public void onDestroy() {
        releaseGl();
    }

}
