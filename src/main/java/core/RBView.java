/*
 * A SurfaceView that registers itself as its holder's callback and passes each surface event, with
 * its Surface, to native methods. After creation, after size changes and on every window
 * visibility change, SetupViewParams is called with this class.
 */
package core;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class RBView extends SurfaceView implements SurfaceHolder.Callback
{
    private final static String TAG = "rb-app";
    public RBView(Context ctx)
    {
        super(ctx);
        getHolder().addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The new surface reaches native code before SetupViewParams is called.
        SurfaceCreated(holder.getSurface());
        SetupViewParams(getClass());
    }
    public void surfaceDestroyed(SurfaceHolder holder) {
        SurfaceDestroyed(holder.getSurface());
    }
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Format and new pixel size are passed on unchanged, and then the view parameters are set
        // up again.
        SurfaceChanged(holder.getSurface(), format, width, height);
        SetupViewParams(getClass());
    }
    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        SetupViewParams(getClass());
    }

    private native void SurfaceCreated(Surface surface);
    private native void SurfaceDestroyed(Surface surface);
    private native void SurfaceChanged(Surface surface, int fmt, int width, int height);
    public native void SetupViewParams(Class view);
}
