/*
 * Measures the straight-line distance between two real-world points picked through an ARCore depth
 * session, and returns it to the caller in metres. Buttons on the UI thread only raise volatile
 * flags (take, reset). The GL render thread in onDrawFrame draws the camera feed and consumes
 * those flags. It hit-tests the screen centre against depth points and anchors each pick. The
 * session follows the activity lifecycle: onResume starts or resumes it after the camera
 * permission and ARCore install checks, onPause pauses it, and onDestroy closes it. Every failure
 * finishes through fail with an "error" extra, and success finishes with a "metres" extra.
 */
package ca.dalvonor.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Config;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.DepthPoint;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DepthMeasureActivity extends Activity implements GLSurfaceView.Renderer {
  private GLSurfaceView surface;
  private TextView status, value; private Button capture, keep;
  private Session session; private Anchor first, second;
  /**
   * The UI thread writes these flags and the GL thread reads them, so they are volatile. take asks
   * for one hit test on the next frame, reset asks the render thread to drop both anchors, and
   * resumed keeps onDrawFrame from calling session.update while paused.
   */
  private volatile boolean take=false, reset=false, resumed=false; private boolean askedInstall=false;
  /**
   * Stays 0 while no valid measurement exists; the keep button only returns a value when it is
   * above 0.
   */
  private volatile double metres = 0;
  /**
   * width and height start at 1 rather than 0 until onSurfaceChanged runs; they feed
   * setDisplayGeometry and the hit-test centre.
   */
  private int program, positionAttribute, uvAttribute, texture, width=1, height=1;
  private FloatBuffer quad, uv;

  @Override public void onCreate(Bundle b){
    super.onCreate(b);
    // Set first so leaving through back or Annuler reports a cancel unless keep or fail overrides
    // it.
    setResult(Activity.RESULT_CANCELED);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(20,20,20,20);
    root.setBackgroundColor(0xfff2f5ed);
    // Pads the column clear of the status and navigation bars plus a 16 px margin, and returns the
    // insets unconsumed.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      Insets safe = insets.getInsets(WindowInsets.Type.systemBars());
      view.setPadding(20,safe.top + 16,20,safe.bottom + 16); return insets;
    });
    setContentView(root);
    TextView title = new TextView(this); title.setText("Mesure 3D · Android"); title.setTextSize(22); title.setTextColor(0xff203b29); root.addView(title);
    // A height of 0 with weight 1 gives the camera area all vertical space left after the other
    // views.
    FrameLayout camera = new FrameLayout(this); root.addView(camera,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f));
    // Requests that the EGL context be kept across pause, so the texture and program built in
    // onSurfaceCreated can survive a resume.
    surface = new GLSurfaceView(this); surface.setEGLContextClientVersion(2); surface.setPreserveEGLContextOnPause(true); surface.setRenderer(this); camera.addView(surface,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
    // Gravity.CENTER puts the "+" at the middle of the surface, which is the exact point the
    // hit test in onDrawFrame samples.
    TextView reticle = new TextView(this); reticle.setText("+"); reticle.setTextSize(40); reticle.setTextColor(Color.WHITE); reticle.setGravity(Gravity.CENTER); camera.addView(reticle,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
    status=new TextView(this); status.setText("Bouge lentement l’appareil pour repérer la surface."); status.setTextColor(0xff203b29); status.setTextSize(16); root.addView(status);
    value=new TextView(this); value.setTextColor(0xff203b29); value.setTextSize(18); root.addView(value);
    // Only raises a flag; the hit test happens on the render thread at its next frame.
    capture=button(root,"Placer le 1er point",() -> take=true);
    button(root,"Recommencer",() -> reset=true);
    // Reads the volatile value once so the check and the returned extra use the same number.
    keep=button(root,"Conserver la mesure brute",() -> { double m=metres; if(m>0){ setResult(Activity.RESULT_OK,new Intent().putExtra("metres",m)); finish(); }});
    keep.setEnabled(false); button(root,"Annuler",this::finish);
    TextView precision=new TextView(this);
    precision.setText("Précision brute (± mm) : non déterminée. Le mouvement aide la profondeur; vérifie au ruban ou au laser avant fabrication.");
    precision.setTextColor(0xff203b29); root.addView(precision);
  }

  private Button button(LinearLayout parent,String label,Runnable action){Button b=new Button(this);b.setText(label);b.setAllCaps(false);parent.addView(b);b.setOnClickListener(v -> action.run());return b;}
  /**
   * Safe to call from the GL thread because the text change is posted to the UI thread.
   */
  private void message(String s){ runOnUiThread(() -> status.setText(s)); }

  @Override protected void onResume(){ super.onResume(); startSession(); }
  private void startSession(){
    // Guards against a second resume when both onResume and the permission callback reach this
    // method.
    if(resumed || isFinishing()) return;
    // Request code 80 is matched in onRequestPermissionsResult, which calls back into this method
    // once access is granted.
    if(checkSelfPermission(android.Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{android.Manifest.permission.CAMERA},80);return;}
    try{
      if(session==null){
        // Passes true for a user-requested install only on the first attempt. INSTALL_REQUESTED
        // means the install flow took over, and the next onResume retries.
        ArCoreApk.InstallStatus st=ArCoreApk.getInstance().requestInstall(this,!askedInstall);
        if(st==ArCoreApk.InstallStatus.INSTALL_REQUESTED){askedInstall=true;return;}
        session=new Session(this);
        if(!session.isDepthModeSupported(Config.DepthMode.AUTOMATIC)){fail("La mesure de profondeur ARCore n’est pas disponible sur cet appareil.");return;}
        Config c=new Config(session); c.setDepthMode(Config.DepthMode.AUTOMATIC); session.configure(c);
      }
      // Setting reset makes the first drawn frame clear any anchors or measurement left from
      // before a pause.
      session.resume(); resumed=true; surface.onResume(); reset=true;
    }catch(Exception e){fail("Profondeur indisponible : "+e.getClass().getSimpleName()+". Vérifie Google Play Services pour AR et l’accès à la caméra.");}
  }
  @Override public void onRequestPermissionsResult(int code,String[] p,int[] results){super.onRequestPermissionsResult(code,p,results);if(code==80){if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED)startSession();else fail("Accès caméra refusé. Autorise la caméra dans les réglages de l’application.");}}
  /**
   * resumed is cleared before pausing so onDrawFrame stops touching the session.
   */
  @Override protected void onPause(){resumed=false;surface.onPause();if(session!=null)session.pause();super.onPause();}
  @Override protected void onDestroy(){if(session!=null){session.close();session=null;}super.onDestroy();}
  // Errors are returned as RESULT_OK with an "error" extra so the caller can show the message.
  private void fail(String m){setResult(Activity.RESULT_OK,new Intent().putExtra("error",m));finish();}

  /**
   * Direct buffer in native byte order at 4 bytes per float (8 floats give 32 bytes), rewound to
   * position 0 so GL reads from the start.
   */
  private FloatBuffer floats(float[] a){FloatBuffer b=ByteBuffer.allocateDirect(a.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();b.put(a);b.position(0);return b;}
  /**
   * A compile failure throws, and onSurfaceCreated catches it and ends the activity through fail.
   */
  private int shader(int kind,String code){int s=GLES20.glCreateShader(kind);GLES20.glShaderSource(s,code);GLES20.glCompileShader(s);int[]ok=new int[1];GLES20.glGetShaderiv(s,GLES20.GL_COMPILE_STATUS,ok,0);if(ok[0]==0)throw new IllegalStateException("Shader caméra indisponible");return s;}
  @Override public void onSurfaceCreated(GL10 unused,EGLConfig config){
    try {
      // An external OES texture is required because ARCore writes the camera image into it once it
      // is handed over with setCameraTextureName.
      int[] t=new int[1];GLES20.glGenTextures(1,t,0);texture=t[0];GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,texture);
      GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
      // Passes positions through unchanged and forwards the per-vertex camera UV to the fragment
      // shader.
      int vs=shader(GLES20.GL_VERTEX_SHADER,"attribute vec2 p;attribute vec2 t;varying vec2 uv;void main(){gl_Position=vec4(p,0.,1.);uv=t;}");
      int fs=shader(GLES20.GL_FRAGMENT_SHADER,"#extension GL_OES_EGL_image_external : require\nprecision mediump float;uniform samplerExternalOES camera;varying vec2 uv;void main(){gl_FragColor=texture2D(camera,uv);}");
      // Shaders can be flagged for deletion right after attaching; they are released along with
      // the program.
      program=GLES20.glCreateProgram();GLES20.glAttachShader(program,vs);GLES20.glAttachShader(program,fs);GLES20.glLinkProgram(program);GLES20.glDeleteShader(vs);GLES20.glDeleteShader(fs);
      // quad holds the four screen corners in triangle-strip order: (-1,-1), (1,-1), (-1,1),
      // (1,1). uv is filled each frame by transformCoordinates2d.
      positionAttribute=GLES20.glGetAttribLocation(program,"p");uvAttribute=GLES20.glGetAttribLocation(program,"t");quad=floats(new float[]{-1,-1,1,-1,-1,1,1,1});uv=floats(new float[8]);
    } catch(Exception e){ runOnUiThread(() -> fail("Affichage caméra indisponible.")); }
  }
  @Override public void onSurfaceChanged(GL10 unused,int w,int h){width=w;height=h;GLES20.glViewport(0,0,w,h);}
  /**
   * Runs on the GL thread and detaches both anchors. It zeroes metres so keep cannot return a
   * stale value, and posts the button and label reset to the UI thread.
   */
  private void clear(){if(first!=null)first.detach();if(second!=null)second.detach();first=second=null;metres=0;take=false;runOnUiThread(() -> {value.setText("");capture.setText("Placer le 1er point");capture.setEnabled(true);keep.setEnabled(false);});}
  @SuppressWarnings("deprecation")
  @Override public void onDrawFrame(GL10 unused){GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);if(!resumed||session==null||program==0)return;try{
    // Display geometry is set every frame so a rotation or resize is reflected. update() then
    // fills the camera texture for this frame.
    int rotation=getWindowManager().getDefaultDisplay().getRotation();session.setDisplayGeometry(rotation,width,height);session.setCameraTextureName(texture);Frame frame=session.update();
    // Map the full-screen quad to the camera image texture coordinates.
    frame.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,quad,Coordinates2d.TEXTURE_NORMALIZED,uv);quad.position(0);uv.position(0);
    // Draws the four-vertex strip as a full-screen camera background before any measurement logic,
    // so the feed shows even on frames that return early.
    GLES20.glDisable(GLES20.GL_DEPTH_TEST);GLES20.glUseProgram(program);GLES20.glActiveTexture(GLES20.GL_TEXTURE0);GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,texture);GLES20.glUniform1i(GLES20.glGetUniformLocation(program,"camera"),0);GLES20.glEnableVertexAttribArray(positionAttribute);GLES20.glEnableVertexAttribArray(uvAttribute);GLES20.glVertexAttribPointer(positionAttribute,2,GLES20.GL_FLOAT,false,0,quad);GLES20.glVertexAttribPointer(uvAttribute,2,GLES20.GL_FLOAT,false,0,uv);GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,0,4);GLES20.glDisableVertexAttribArray(positionAttribute);GLES20.glDisableVertexAttribArray(uvAttribute);
    // When the camera is not tracking, any first anchor is dropped and a pending pick is consumed
    // with a warning instead of waiting.
    if(reset){reset=false;clear();}if(frame.getCamera().getTrackingState()!=TrackingState.TRACKING){if(first!=null)clear();if(take){take=false;message("Suivi instable. Bouge lentement l’appareil, puis recommence les deux points.");}return;}
    if(first!=null&&first.getTrackingState()!=TrackingState.TRACKING){clear();message("Premier point perdu. Recommence la mesure.");return;}
    // Each tap gives exactly one hit test. After a second point exists, taps are ignored until
    // Recommencer.
    if(!take||second!=null)return;take=false;
    // Hit test at the screen centre (the reticle), keeping the first depth point between 10 cm and 5 m.
    HitResult point=null; for(HitResult item:frame.hitTest(width/2f,height/2f)) if(item.getTrackable() instanceof DepthPoint&&item.getDistance()>=.1f&&item.getDistance()<=5f){point=item;break;}
    if(point==null){message("Profondeur insuffisante au viseur. Bouge lentement, vise une surface mate entre 10 cm et 5 m, puis réessaie.");return;}
    // The first valid hit only anchors the start point and relabels the button; the distance needs
    // a second tap.
    if(first==null){first=point.createAnchor();runOnUiThread(() -> capture.setText("Placer le 2e point"));message("Premier point placé. Vise le second point.");return;}
    // Euclidean distance between the anchor poses in world metres. For example, (0,0,0) and
    // (0.3,0.4,0) give 0.5.
    second=point.createAnchor();Pose a=first.getPose(),b=second.getPose();double dx=a.tx()-b.tx(),dy=a.ty()-b.ty(),dz=a.tz()-b.tz(),d=Math.sqrt(dx*dx+dy*dy+dz*dz);
    // Rejects NaN or infinite results, points 1 mm apart or closer, and anything past 20 m,
    // discarding both anchors.
    if(!Double.isFinite(d)||d<=.001||d>20){clear();message("Points trop proches ou distance hors plage. Recommence.");return;}
    // 0.5 m is shown as "500 mm". Capture is disabled so a new measure needs Recommencer.
    metres=d;runOnUiThread(() -> {value.setText(String.format(Locale.CANADA_FRENCH,"Mesure brute avant correction : %.0f mm",d*1000));keep.setEnabled(true);capture.setEnabled(false);});message("Vérifie les points avant de conserver la mesure brute.");
  } catch(Exception e){ clear(); message("Session de profondeur interrompue. Recommence les deux points."); } }
}
