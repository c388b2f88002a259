/*
 * Plays the key-handover animation for the highest unlocked world level, then hands control back
 * to the hosting ConsegnaChiave activity. surfaceChanged loads the old and new key bitmaps for
 * that level, resets two state fields and the paint alphas, and posts the first BitmapHandler step
 * on the shared handler. Each step lowers or raises a paint alpha, reposts itself and invalidates.
 * onDraw chooses what to paint from the state fields and from which bitmaps are still non-null.
 * The chain ends either in a balloon that waits for a tap, routed through the GestureDetector to
 * gestiscitocco, or in a call to finito, after a help drop fades in where the level awards one.
 */
package it.alnotec.brokenworld;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import it.alnotec.brokenworld.tokens.Tiler;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

/**
 * The view must be built with a ConsegnaChiave activity as its context, because the fade chain and
 * the tap handler cast the context to that type to call finito and finish.
 */
public class ConsegnaChiaveView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * States of consegnaampolla: it starts at 0, and only the level-3 path moves it to 1 once the
     * old key has faded, then to 2 on the next step. Value 2 makes onDraw show the first balloon
     * and lets taps close the activity.
     */
    private static final int DANONCONSEGNARE = 0;
    private static final int DACONSEGNARE = 1;
    private static final int CONSEGNATA = 2;
    /**
     * States of annunciasfidecomplesse, a field separate from consegnaampolla: surfaceChanged sets
     * 4 only for level 5, the fade chain turns 4 into 5, and value 5 shows the second balloon and
     * lets a tap close the activity.
     */
    private static final int DANONANNUNCIARESFIDECOMPLESSE=3;
    private static final int DAANNUNCIARESFIDECOMPLESSE=4;
    private static final int ANNUNCIATASFIDECOMPLESSE=5;

    private Context consegnachiavecontext;
    private Resources res;
    private int consegnaampolla;
    private int annunciasfidecomplesse;
    /**
     * Each key is drawn through its own paint, so lowering one paint's alpha fades only that key;
     * surfaceChanged recreates all three fully opaque.
     */
    Paint paintalphachiaveiniziale=null;
    Paint paintalphachiavefinale=null;
    Paint paintalphachiavefinalecompleta=null;
    Bitmap chiaveiniziale;
    Bitmap chiavefinale;
    Bitmap chiavefinalecompleta;
    /**
     * Each is created on the first onDraw in its balloon state and replayed afterwards through
     * ridisegna; tiler1 is dropped when the second balloon state is drawn.
     */
    Tiler tiler1=null;
    Tiler tiler2=null;
    /**
     * True when the level awards a drop; the fade chain reads it to choose between fading in the
     * help drop and calling finito, and the drop loader clears it.
     */
    private boolean nuovagocciahelp=false;
    /** Set once this view has awarded its drop, so a recreated surface does not award it again. */
    private boolean gocciavinta=false;
    /** Posts every step of the fade chain, so a new surfaceChanged can cancel the old chain. */
    private final Handler handler=new Handler();
    /**
     * Shared destination of all three key bitmaps, sized from chiaveiniziale, so they overlap
     * exactly and a lower key shows through as the one above it fades.
     */
    Rect rectchiave;
    /**
     * Allocated empty in surfaceChanged and filled only when the help drop is loaded, centred the
     * same way as the key.
     */
    Rect rectgocciahelp;
    SurfaceHolder surfaceholder;
    Bitmap gocciahelp;
    Paint paintalphagocciahelp=null;

    private GestureDetector mGestureDetector;

    public ConsegnaChiaveView(Context context) {
        super(context);
        consegnachiavecontext=context;
        res=consegnachiavecontext.getResources();
        consegnaampolla=DANONCONSEGNARE;
        annunciasfidecomplesse=DANONANNUNCIARESFIDECOMPLESSE;
        surfaceholder=this.getHolder();
        surfaceholder.addCallback(this);

        // Create our Gesture Detector
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the detector, and its return value decides whether this view keeps
        // receiving the rest of the gesture.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // SurfaceView skips onDraw by default; clearing the will-not-draw flag lets the invalidate
        // calls from the fade chain reach onDraw.
        setWillNotDraw(false);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Every surfaceChanged call cancels the running fade chain, resets all the animation
        // state and starts a new chain 1500 ms later.
        handler.removeCallbacksAndMessages(null);
        try {

            chiaveiniziale=null;
            chiavefinale=null;
            chiavefinalecompleta=null;
            consegnaampolla = DANONCONSEGNARE;
            annunciasfidecomplesse=DANONANNUNCIARESFIDECOMPLESSE;
            paintalphachiaveiniziale = new Paint();
            paintalphachiaveiniziale.setAlpha(255);
            paintalphachiavefinale = new Paint();
            paintalphachiavefinale.setAlpha(255);
            paintalphachiavefinalecompleta = new Paint();
            paintalphachiavefinalecompleta.setAlpha(255);
            nuovagocciahelp=false;
            gocciahelp=null;
            paintalphagocciahelp = new Paint();
            // The help drop starts fully transparent because GocciaHandler fades it in from alpha
            // 0, and that zero alpha is also what triggers its sound.
            paintalphagocciahelp.setAlpha(0);

            // Levels 1 to 12 each pair an old key with a new one. Levels 4, 8 and 12 also load a
            // complete key that appears under the new one. Levels 6, 7, 8, 10, 11 and 12 award a
            // drop, once for this view, and queue the help-drop animation. For any other level
            // chiaveiniziale stays null, getHeight below throws, and the catch blocks handle it.
            int nuovolivello= BrokenWorld.user.getMaxunlockedMondoLevel();
            switch (nuovolivello) {
                case 1:
                    chiaveiniziale=GameManager.getResizedBitmap(res,R.drawable.chiave0);
                    chiavefinale=GameManager.getResizedBitmap(res,R.drawable.chiave1);
                    break;
                case 2:
                    chiaveiniziale=GameManager.getResizedBitmap(res,R.drawable.chiave1);
                    chiavefinale=GameManager.getResizedBitmap(res,R.drawable.chiave2);
                    break;
                case 3:
                    chiaveiniziale=GameManager.getResizedBitmap(res,R.drawable.chiave2);
                    chiavefinale=GameManager.getResizedBitmap(res,R.drawable.chiave3);
                    break;
                case 4:
                    chiaveiniziale=GameManager.getResizedBitmap(res,R.drawable.chiave3);
                    chiavefinale=GameManager.getResizedBitmap(res,R.drawable.chiave4);
                    chiavefinalecompleta=GameManager.getResizedBitmap(res,R.drawable.chiave4c);
                    break;
                case 5:
                    chiaveiniziale=GameManager.getResizedBitmap(res,R.drawable.chiave4c);
                    chiavefinale=GameManager.getResizedBitmap(res,R.drawable.chiave5);
                    annunciasfidecomplesse=DAANNUNCIARESFIDECOMPLESSE;
                    break;
                case 6:
                    chiaveiniziale=GameManager.getResizedBitmap(res,R.drawable.chiave5);
                    chiavefinale=GameManager.getResizedBitmap(res,R.drawable.chiave6);
                    if(!gocciavinta) BrokenWorld.user.windrop(consegnachiavecontext);
                    nuovagocciahelp=true;
                    break;
                case 7:
                    chiaveiniziale=GameManager.getResizedBitmap(res,R.drawable.chiave6);
                    chiavefinale=GameManager.getResizedBitmap(res,R.drawable.chiave7);
                    if(!gocciavinta) BrokenWorld.user.windrop(consegnachiavecontext);
                    nuovagocciahelp=true;
                    break;
                case 8:
                    chiaveiniziale=GameManager.getResizedBitmap(res,R.drawable.chiave7);
                    chiavefinale=GameManager.getResizedBitmap(res,R.drawable.chiave8);
                    chiavefinalecompleta=GameManager.getResizedBitmap(res,R.drawable.chiave8c);
                    if(!gocciavinta) BrokenWorld.user.windrop(consegnachiavecontext);
                    nuovagocciahelp=true;
                    break;
                case 9:
                    chiaveiniziale=GameManager.getResizedBitmap(res,R.drawable.chiave8c);
                    chiavefinale=GameManager.getResizedBitmap(res,R.drawable.chiave9);
                    break;
                case 10:
                    chiaveiniziale=GameManager.getResizedBitmap(res,R.drawable.chiave9);
                    chiavefinale=GameManager.getResizedBitmap(res,R.drawable.chiave10);
                    if(!gocciavinta) BrokenWorld.user.windrop(consegnachiavecontext);
                    nuovagocciahelp=true;
                    break;
                case 11:
                    chiaveiniziale=GameManager.getResizedBitmap(res,R.drawable.chiave10);
                    chiavefinale=GameManager.getResizedBitmap(res,R.drawable.chiave11);
                    if(!gocciavinta) BrokenWorld.user.windrop(consegnachiavecontext);
                    nuovagocciahelp=true;
                    break;
                case 12:
                    chiaveiniziale=GameManager.getResizedBitmap(res,R.drawable.chiave11);
                    chiavefinale=GameManager.getResizedBitmap(res,R.drawable.chiave12);
                    chiavefinalecompleta=GameManager.getResizedBitmap(res,R.drawable.chiave12c);
                    if(!gocciavinta) BrokenWorld.user.windrop(consegnachiavecontext);
                    nuovagocciahelp=true;
                    break;
            }
            // For example, a second surfaceChanged at level 6 finds gocciavinta true and skips
            // windrop but still sets nuovagocciahelp, so the drop animation replays without a
            // second award.
            gocciavinta=nuovagocciahelp;
            // centro la chiave che dovrà apparire a schermo
            rectchiave = new Rect();
            // Centres the key. With a 1080x1920 screen and a 400x300 bitmap, top is (1920-300)/2 =
            // 810, bottom 1110, left (1080-400)/2 = 340 and right 740; integer division rounds an
            // odd margin down.
            rectchiave.top=(GameManager.screenheight-chiaveiniziale.getHeight()) / 2;
            rectchiave.bottom=rectchiave.top+chiaveiniziale.getHeight();
            rectchiave.left=(GameManager.screenwidth-chiaveiniziale.getWidth())/ 2;
            rectchiave.right=rectchiave.left+chiaveiniziale.getWidth();
            rectgocciahelp = new Rect();
            // The first fade step runs 1500 ms later, and because it is posted after the bitmap
            // reads above, a failed load never starts the chain.
            handler.postDelayed(new BitmapHandler(), 1500);
            this.invalidate();
        } catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(consegnachiavecontext,consegnachiavecontext.getString(R.string.exception) +  ": " + e.getMessage(), Toast.LENGTH_LONG).show();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("ConsegnaChiaveView", "surfaceChanged");
            Countly.sharedInstance().recordEvent("Exception",segmentation,1);
            System.gc();
        } catch(Error er) {
            er.printStackTrace();
            Toast.makeText(consegnachiavecontext, consegnachiavecontext.getString(R.string.error) + ": " + er.getMessage(), Toast.LENGTH_LONG).show();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("ConsegnaChiaveView", "surfaceChanged");
            Countly.sharedInstance().recordEvent("Error",segmentation,1);
            System.gc();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Frees the bitmaps when the surface goes away; the next surfaceChanged loads fresh ones,
        // and nulling the fields lets the null checks in onDraw and the fade chain skip them.
        if(chiavefinalecompleta!=null) {
            chiavefinalecompleta.recycle();
            chiavefinalecompleta=null;
        }
        if(chiavefinale!=null) {
            chiavefinale.recycle();
            chiavefinale=null;
        }
        if(chiaveiniziale!=null) {
            chiaveiniziale.recycle();
            chiaveiniziale=null;
        }
        if(gocciahelp!=null) {
            gocciahelp.recycle();
            gocciahelp=null;
        }
        System.gc();
    }
    /**
     * Disegna lo sfondo e, secondo lo stato corrente, il fumetto del Tiler, la goccia di aiuto o le chiavi.
     *
     * @param canvas la porzione di area grafica da ridisegnare
     */
    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        // Serialises drawing with any other code that synchronises on the same holder.
        synchronized (getHolder()) {
            canvas.drawColor(GameManager.rgbbackground);
            if(GameManager.backgroundbmp!=null) {
                canvas.drawBitmap(GameManager.backgroundbmp, GameManager.TOPX, GameManager.TOPY, null);
            }
            // The branches are exclusive and ordered: a balloon state hides the keys and the drop,
            // the help drop hides the keys, and keys are drawn only when no other state applies.
            if(consegnaampolla==CONSEGNATA) {
                // The first draw in this state builds the balloon from its text and image; later
                // draws replay it through ridisegna instead of building it again.
                if(tiler1==null) {
                    tiler1 = new Tiler();
                    tiler1.disegnafumettoetesto(res, canvas, R.string.tiler11a, R.drawable.tiler1);
                } else {
                    tiler1.ridisegna(canvas);
                }
            } else if(annunciasfidecomplesse==ANNUNCIATASFIDECOMPLESSE) {
                if(tiler1!=null) {
                    tiler1 = null;
                }
                if(tiler2==null) {
                    tiler2 = new Tiler();
                    tiler2.disegnafumettoetesto(res,canvas,R.string.tiler11c, R.drawable.tiler7);
                } else {
                    tiler2.ridisegna(canvas);
                }
            } else if(gocciahelp!=null) {
                canvas.drawBitmap(gocciahelp,null,rectgocciahelp,paintalphagocciahelp);
            } else {
                // The complete key is drawn first and the initial key last, so a fading top key
                // reveals the one below. At level 4 the initial key fades to reveal chiavefinale,
                // which then fades to reveal chiavefinalecompleta.
                if(chiavefinalecompleta!=null) {
                    canvas.drawBitmap(chiavefinalecompleta,null,rectchiave,paintalphachiavefinalecompleta);
                }
                if(chiavefinale!=null) {
                    canvas.drawBitmap(chiavefinale,null,rectchiave,paintalphachiavefinale);
                }
                if(chiaveiniziale!=null) {
                    canvas.drawBitmap(chiaveiniziale,null,rectchiave,paintalphachiaveiniziale);
                }
            }
        }
    }

    public boolean gestiscitocco(MotionEvent event) {
        // Taps close the activity only in the two balloon states; during the fades they are
        // consumed and ignored, since the method returns true either way.
        if(consegnaampolla==CONSEGNATA) {
            ((ConsegnaChiave)consegnachiavecontext).finish();
        } else if(annunciasfidecomplesse==ANNUNCIATASFIDECOMPLESSE) {
            ((ConsegnaChiave)consegnachiavecontext).finish();
        }
        return true;
    }

    /**
     * Each run is one fade step that posts a new instance of itself on handler, so the chain lives
     * only in the message queue, where removeCallbacksAndMessages can stop it.
     */
    class BitmapHandler implements Runnable {
        @Override
        public void run() {
            int alpha;
            alpha=paintalphachiaveiniziale.getAlpha();
            // The initial key's alpha drops by 3 every 20 ms, so 255 reaches 0 after 85 steps,
            // about 1.7 s plus frame delays.
            if(alpha>0) {
                // imposto il nuovo valore di alpha solo se è maggiore di 0
                if(alpha==255) {
                    // The sound plays only on the first step, the only one that sees the full 255.
                    EffettiSonori.playconsegnatrofeo(consegnachiavecontext);
                }
                alpha=alpha-3;
                if (alpha < 0) {alpha= 0;}
                paintalphachiaveiniziale.setAlpha(alpha);
                // ricursione di un secondo oggetto Handler con questa runnable per diminuire il valore alpha
                handler.postDelayed(new BitmapHandler(), 20);
                invalidate();
            } else {
                // Level 3 pauses here: the first time alpha reaches 0 the state moves to
                // DACONSEGNARE and the step repeats after 1500 ms. On that repeat this test fails,
                // the old key is freed, and with no complete key the state advances to CONSEGNATA
                // below.
                if(BrokenWorld.user.getMaxunlockedMondoLevel()==3 && consegnaampolla==DANONCONSEGNARE) {
                    consegnaampolla=DACONSEGNARE;
                    handler.postDelayed(new BitmapHandler(), 1500);
                    invalidate();
                    return;
                }
                // This is reached on every run after the initial fade, so the null check keeps
                // recycle from running twice.
                if(chiaveiniziale!=null) {
                    chiaveiniziale.recycle();
                    chiaveiniziale=null;
                }
                // Only levels 4, 8 and 12 have a complete key, and there chiavefinale fades the
                // same way, 3 every 20 ms, to reveal it.
                if(chiavefinalecompleta!=null) {
                    alpha=paintalphachiavefinale.getAlpha();
                    if(alpha>0) {
                        alpha=alpha-3;
                        if (alpha < 0) {alpha= 0;}
                        paintalphachiavefinale.setAlpha(alpha);
                        // ricursione di un secondo oggetto Handler con questa runnable per diminuire il valore alpha
                        handler.postDelayed(new BitmapHandler(), 20);
                        invalidate();
                    } else {
                        if(chiavefinale!=null) {
                            chiavefinale.recycle();
                            chiavefinale=null;
                        }
                        // Levels 8 and 12 award a drop and go on to fade in the help drop; level 4
                        // ends after 1500 ms through finito.
                        if(nuovagocciahelp) {
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    ((ConsegnaChiave)consegnachiavecontext).runOnUiThread(new Runnable() {
                                        public void run() {
                                            gocciahelp=GameManager.getResizedBitmap(res,R.drawable.gocciahelp);
                                            rectgocciahelp.top=(GameManager.screenheight-gocciahelp.getHeight()) / 2;
                                            rectgocciahelp.bottom=rectgocciahelp.top+gocciahelp.getHeight();
                                            rectgocciahelp.left=(GameManager.screenwidth-gocciahelp.getWidth())/ 2;
                                            rectgocciahelp.right=rectgocciahelp.left+gocciahelp.getWidth();
                                            nuovagocciahelp = false;
                                            handler.postDelayed(new GocciaHandler(), 20);
                                            invalidate();
                                        }
                                    });
                                }
                            }, 1500);
                        } else {
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    ((ConsegnaChiave)consegnachiavecontext).finito();
                                }
                            }, 1500);
                        }
                    }
                } else {
                    // Without a complete key, the chain ends at the first matching state: level 3
                    // shows the first balloon and level 5 the second. Neither posts another step,
                    // so the screen waits for a tap.
                    if(consegnaampolla==DACONSEGNARE) {
                        consegnaampolla = CONSEGNATA;
                        invalidate();
                    } else {
                        if(annunciasfidecomplesse==DAANNUNCIARESFIDECOMPLESSE) {
                            annunciasfidecomplesse=ANNUNCIATASFIDECOMPLESSE;
                            invalidate();
                        } else {
                            // Levels 6, 7, 10 and 11 fade in the help drop here, while levels 1, 2
                            // and 9 call finito after 1500 ms.
                            if(nuovagocciahelp) {
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        ((ConsegnaChiave)consegnachiavecontext).runOnUiThread(new Runnable() {
                                            public void run() {
                                                gocciahelp=GameManager.getResizedBitmap(res,R.drawable.gocciahelp);
                                                rectgocciahelp.top=(GameManager.screenheight-gocciahelp.getHeight()) / 2;
                                                rectgocciahelp.bottom=rectgocciahelp.top+gocciahelp.getHeight();
                                                rectgocciahelp.left=(GameManager.screenwidth-gocciahelp.getWidth())/ 2;
                                                rectgocciahelp.right=rectgocciahelp.left+gocciahelp.getWidth();
                                                nuovagocciahelp = false;
                                                handler.postDelayed(new GocciaHandler(), 20);
                                                invalidate();
                                            }
                                        });
                                    }
                                }, 1500);
                            } else {
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        ((ConsegnaChiave)consegnachiavecontext).finito();
                                    }
                                }, 1500);
                                invalidate();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors the key fade: it raises the drop's alpha by 3 every 20 ms, from 0 to 255 in 85
     * steps, reposting itself on handler.
     */
    class GocciaHandler implements Runnable {
        @Override
        public void run() {
            int alpha;
            alpha=paintalphagocciahelp.getAlpha();
            if(alpha==0) {
                // Alpha is 0 only on the first step, so the drop sound plays once per fade.
                EffettiSonori.playgoccia(consegnachiavecontext);
            }
            if(alpha<255) {
                // aumento il valore di alpha fino a 255
                alpha=alpha+3;
                if (alpha > 255) {alpha= 255;}
                paintalphagocciahelp.setAlpha(alpha);
                // ricursione di un secondo oggetto Handler con questa runnable per aumentare il valore alpha
                handler.postDelayed(new GocciaHandler(), 20);
                invalidate();
            } else {
                // Once the drop is fully opaque, its bitmap is freed and the activity's finito is
                // called one second later.
                if(gocciahelp!=null) {
                    gocciahelp.recycle();
                    gocciahelp=null;
                }
                handler.postDelayed(new Runnable() {
                    public void run() {
                        ((ConsegnaChiave)consegnachiavecontext).finito();
                    }
                }, 1000);
            }
        }
    }

    /**
     * onDown must return true, or the detector would not receive the rest of the tap and
     * onSingleTapConfirmed would never fire; a confirmed single tap waits until a double tap is
     * ruled out.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return gestiscitocco(event);
        }
    }
}
