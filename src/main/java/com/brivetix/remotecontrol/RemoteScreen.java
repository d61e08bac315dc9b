/*
 * Shows the remote video on a TextureView fitted to the view with its aspect kept, and turns
 * touches into pointer input through Actions.input, with coordinates taken from the on-screen
 * image rectangle. Pinch zoom and two-finger pan change a transform matrix that also moves that
 * rectangle; at zoom 1 a two-finger scroll is sent as wheel input instead. In drag mode a touch
 * presses, moves and releases button 1 directly, bypassing the gesture detectors. A lazily made
 * overlay draws a cursor at the last sent position, and surface creation and teardown go out
 * through Actions.surface.
 */
package com.brivetix.remotecontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

final class RemoteScreen extends TextureView implements TextureView.SurfaceTextureListener {
    interface Actions {
        void surface(Surface surface);
        void input(int type,int x,int y,int data);
    }

    private final Actions actions;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scale;
    private Surface surface;
    private float zoom=1f, panX, panY;
    /**
     * Aspect used for fitting until dimensions supplies the real video size.
     */
    private int videoWidth=16, videoHeight=9;
    /**
     * On-screen bounds of the video after fit, zoom and pan; hit tests, sent coordinates and the
     * cursor overlay all read it.
     */
    private final RectF image=new RectF();
    private boolean moved, dragging, dragMode, ignoreUntilDown, inputEnabled=true;
    /**
     * Last pointer position as fractions of the image width and height; -1 hides the cursor.
     */
    private float cursorX=-1, cursorY=-1;
    private CursorMarker marker;

    RemoteScreen(Context context, Actions actions) {
        super(context);
        this.actions=actions;
        setOpaque(true);
        setSurfaceTextureListener(this);
        setContentDescription("Remote computer screen");
        gestures=new GestureDetector(context,new GestureDetector.SimpleOnGestureListener(){
            @Override public boolean onDown(MotionEvent e){return true;}
            @Override public boolean onSingleTapUp(MotionEvent e){click(e,1);performClick();return true;}
            @Override public void onLongPress(MotionEvent e){click(e,2);}
            @Override public boolean onScroll(MotionEvent a,MotionEvent b,float dx,float dy){
                if(scale.isInProgress())return true;
                if(b.getPointerCount()>1){
                    // Scroll distances are old minus new position, so subtracting them makes the
                    // image follow the fingers; unzoomed, fingers moving down give dy below zero
                    // and send type 3 with 120.
                    if(zoom>1){panX-=dx;panY-=dy;transform();}else actions.input(3,0,0,dy>0?-120:120);
                }else move(b);
                return true;
            }
        });
        scale=new ScaleGestureDetector(context,new ScaleGestureDetector.SimpleOnScaleGestureListener(){
            @Override public boolean onScale(ScaleGestureDetector d){
                // Zoom stays within 1x to 5x, and returning to 1x recenters the image.
                zoom=Math.max(1f,Math.min(5f,zoom*d.getScaleFactor()));
                if(zoom==1f){panX=0;panY=0;}transform();return true;
            }
        });
    }

    View cursorMarker(){if(marker==null)marker=new CursorMarker(getContext());return marker;}
    void clearCursor(){resetInput();cursorX=-1;cursorY=-1;if(marker!=null)marker.invalidate();}
    void setInputEnabled(boolean enabled){if(!enabled)resetInput();inputEnabled=enabled;}
    /**
     * Long press is turned off in drag mode, where a touch already presses the button.
     */
    void setDragMode(boolean enabled){resetInput();dragMode=enabled;gestures.setIsLongpressEnabled(!enabled);}

    /** Cancels any gesture in progress and ignores touches until the next down event. */
    void resetInput(){
        // A drag in progress is ended with type 6 before the state is cleared.
        if(dragging)actions.input(6,0,0,0);
        dragging=false;moved=false;ignoreUntilDown=true;
        long now=SystemClock.uptimeMillis();
        // A synthetic cancel makes both detectors drop pending taps, long presses and pinches; the
        // rest of the current gesture is then ignored until a new down.
        MotionEvent e=MotionEvent.obtain(now,now,MotionEvent.ACTION_CANCEL,0,0,0);
        gestures.onTouchEvent(e);scale.onTouchEvent(e);e.recycle();
    }

    void dimensions(int width,int height){videoWidth=width;videoHeight=height;transform();}

    private void transform(){
        if(getWidth()==0||getHeight()==0)return;
        // Example: a 1080x1920 view and 1920x1080 video give fit 0.5625 and, at zoom 1, an image
        // 1080x607.5 with top 656.25; at zoom 2 the width is 2160 and panX may range over ±540.
        float fit=Math.min(getWidth()/(float)videoWidth,getHeight()/(float)videoHeight);
        float w=videoWidth*fit*zoom,h=videoHeight*fit*zoom;
        float maxX=Math.max(0,(w-getWidth())/2),maxY=Math.max(0,(h-getHeight())/2);
        panX=Math.max(-maxX,Math.min(maxX,panX));panY=Math.max(-maxY,Math.min(maxY,panY));
        float left=(getWidth()-w)/2+panX,top=(getHeight()-h)/2+panY;
        image.set(left,top,left+w,top+h);
        // The TextureView stretches its content to the view size, so scaling by image size over
        // view size and translating places the frame exactly on image.
        Matrix m=new Matrix();m.setScale(w/getWidth(),h/getHeight());m.postTranslate(left,top);setTransform(m);
        if(marker!=null)marker.invalidate();
    }

    private boolean move(MotionEvent e){
        // Touches outside the video, such as on letterbox bars, send nothing and leave the cursor
        // where it was.
        if(!image.contains(e.getX(),e.getY())){return false;}
        // Example: image left 0 and width 1080 with a touch at x 540 gives cursorX 0.5.
        cursorX=(e.getX()-image.left)/image.width();
        cursorY=(e.getY()-image.top)/image.height();
        moved=true;if(marker!=null)marker.invalidate();
        actions.input(0,Wire.coordinate(e.getX(),image.left,image.width()),
                Wire.coordinate(e.getY(),image.top,image.height()),0);
        return true;
    }

    /**
     * Sends type 1 then type 2 with the same button value, 1 for a tap and 2 for a long press,
     * only when the touch lies on the image.
     */
    private void click(MotionEvent e,int button){if(!move(e))return;actions.input(1,0,0,button);actions.input(2,0,0,button);}

    @Override public boolean onTouchEvent(MotionEvent e){
        // Touches are still consumed while disabled, so they never reach views behind.
        if(!inputEnabled)return true;
        int action=e.getActionMasked();
        if(action==MotionEvent.ACTION_DOWN)ignoreUntilDown=false;
        if(ignoreUntilDown)return true;
        if(dragMode){
            // A drag starts only if the down lands on the image; a second finger or a cancel ends
            // it through resetInput.
            if(action==MotionEvent.ACTION_DOWN){if(move(e)){actions.input(1,0,0,1);dragging=true;}}
            else if(action==MotionEvent.ACTION_MOVE&&dragging)move(e);
            else if(action==MotionEvent.ACTION_UP){if(dragging){move(e);actions.input(2,0,0,1);}dragging=false;}
            else if(action==MotionEvent.ACTION_CANCEL||action==MotionEvent.ACTION_POINTER_DOWN)resetInput();
            return true;
        }
        if(e.getActionMasked()==MotionEvent.ACTION_DOWN)moved=false;
        // The scale detector sees every event so it can spot a pinch; the gesture detector is
        // skipped while a pinch runs.
        scale.onTouchEvent(e);if(!scale.isInProgress())gestures.onTouchEvent(e);
        // After a one-finger move, the lift point is sent once more so the remote pointer ends
        // where the finger left.
        if(e.getActionMasked()==MotionEvent.ACTION_UP&&moved)move(e);
        if(e.getActionMasked()==MotionEvent.ACTION_CANCEL){actions.input(6,0,0,0);resetInput();}
        return true;
    }

    /**
     * Called from the single-tap handler; returning true marks the click handled.
     */
    @Override public boolean performClick(){super.performClick();return true;}

    @Override public void onSurfaceTextureAvailable(SurfaceTexture texture,int width,int height){
        surface=new Surface(texture);actions.surface(surface);transform();}
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture,int width,int height){transform();}
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture){
        // Consumers are told the surface is gone before it is released; returning true lets the
        // view release the texture.
        actions.surface(null);if(surface!=null)surface.release();surface=null;return true;}
    @Override public void onSurfaceTextureUpdated(SurfaceTexture texture){}

    private final class CursorMarker extends View {
        private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        CursorMarker(Context context){super(context);setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);setClickable(false);}
        @Override protected void onDraw(Canvas canvas){
            // Drawing happens in dp around the cursor point and is clipped to image, so a cursor
            // near an edge is cut at the video border.
            if(cursorX<0)return;float x=image.left+cursorX*image.width(),y=image.top+cursorY*image.height();
            float density=getResources().getDisplayMetrics().density;
            canvas.save();canvas.clipRect(image);canvas.translate(x,y);canvas.scale(density,density);
            paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(4);paint.setColor(0xff000000);
            // The ring gets a wider black stroke under a cyan one, and the arrow is outlined black
            // and then filled white.
            canvas.drawCircle(0,0,17,paint);paint.setStrokeWidth(2);paint.setColor(0xff33e6ff);canvas.drawCircle(0,0,17,paint);
            Path arrow=new Path();arrow.moveTo(0,0);arrow.lineTo(0,22);arrow.lineTo(6,16);
            arrow.lineTo(11,27);arrow.lineTo(16,24);arrow.lineTo(11,14);arrow.lineTo(20,14);
            arrow.close();
            paint.setStrokeWidth(3);paint.setColor(0xff000000);canvas.drawPath(arrow,paint);
            paint.setStyle(Paint.Style.FILL);paint.setColor(0xffffffff);canvas.drawPath(arrow,paint);
            canvas.restore();
        }
    }
}
