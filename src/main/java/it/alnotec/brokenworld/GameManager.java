/*
 * Loads and keeps in static fields what a puzzle board needs: levels parsed from a raw text
 * resource, screen-sized tile, background, hint and icon bitmaps, and one Ape per internal edge of
 * the board. After init fills the level list, initSinglePlayerLevelResources or
 * initChallengeResources first calls buildtiles or buildchallengetiles, which fix the grid and
 * tile size that every later loader reads. Each tile is painted from half-images cut by loadImage
 * and paired into sides by buildSide. getTotApiOk, checkWin and computeDistanceToWin score the
 * current arrangement from the shared arrays. Most loaders catch any Exception or Error, report it
 * to Countly and carry on.
 */
package it.alnotec.brokenworld;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import it.alnotec.brokenworld.tokens.Ape;
import it.alnotec.brokenworld.tokens.Boundary;
import it.alnotec.brokenworld.tokens.Image;
import it.alnotec.brokenworld.tokens.Level;
import it.alnotec.brokenworld.tokens.Side;
import it.alnotec.brokenworld.tokens.Tile;
import it.alnotec.brokenworld.tokens.Tile2x2;
import it.alnotec.brokenworld.tokens.Tile3x2;
import it.alnotec.brokenworld.tokens.Tile3x3;
import it.alnotec.brokenworld.tokens.Tile4x3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ly.count.android.api.Countly;

/**
 * All state is static, so only one board exists at a time; each build replaces the arrays, bitmaps
 * and counts of the board before it, and the scoring methods assume the matching build step for
 * the same board has already run.
 */
public class GameManager {

    /**
     * Board codes as stored in a level's BOARD line; wherever a board code is branched on here,
     * any value other than 0, 1 or 2 falls through to the four-row, three-column layout.
     */
    public static final int BOARD2X2 = 0;
    public static final int BOARD3X2 = 1;
    public static final int BOARD3X3 = 2;
    public static final int BOARD4X3 = 3;

    /**
     * Grid rows and columns of the current board; the starting three by two is overwritten by
     * buildtiles or buildchallengetiles.
     */
    public static int NUMROWS = 3;
    public static int NUMCOLS = 2;

    /**
     * Eight sides: two halves, section 0 and section 1, of each of the four images, so side ids 2k
     * and 2k+1 both belong to image k.
     */
    public static final int NUMSIDES = 8;
    public static final int NUMIMAGES = 4;
    /**
     * Number of equal-width frames laid side by side in each Ape sprite strip that loadapeimages
     * cuts up.
     */
    public static final int BMP_COLUMNS_APE = 8;
    /**
     * Internal-edge and tile counts of the current board, rewritten by the build methods; the
     * starting values 7 and 6 match the three-row, two-column layout.
     */
    public static int NUMBOUNDARIES = 7;
    public static int NUMTILES = 6;

    /**
     * Frame size of one Ape sprite: first the source frame size taken from the strip, then fixed
     * at 100 by 100 once the frames are scaled.
     */
    public static int width_ape;
    public static int height_ape;
    public static Bitmap bmpape;
    public static BitmapDrawable[] bmpdrawable_ape;
    public static Bitmap bmpdrag;
    public static Bitmap bmpcw;
    public static Bitmap bmphelpup;
    public static Bitmap bmphelprotate;
    public static Bitmap bmphelpok;
    public static Bitmap bmphelpsbagliato;
    /**
     * Offset of a hint bitmap from a tile's top-left corner that centres it in the tile; it is
     * relative to the tile, not to the screen.
     */
    public static int xhelp;
    public static int yhelp;
    /**
     * Tile-relative centre of the hint bitmap, which comes out at half the tile size, to integer
     * rounding.
     */
    public static int centerxhelp;
    public static int centeryhelp;

    /**
     * One Boundary per internal edge; getTotApiOk and checkWin read the two side ids each one
     * pairs through sideId1 and sideId2.
     */
    public static Boundary[] boundaries;
    public static Side[] sides;
    /**
     * Four images, each kept as the top and bottom halves of its picture scaled to one tile.
     */
    public static Image[] images;
    /**
     * Tiles indexed by tile id, one per grid cell.
     */
    public static Tile[] tiles;
    /**
     * Background colour value for the current board, set from one of the constants below by
     * loadbackground or loadbackgroundchallenge.
     */
    public static int rgbbackground = 0;
    public static final int RGBBACKGROUND0 = -11639399;
    public static final int RGBBACKGROUND1 = -14335175;
    public static final int RGBBACKGROUND2 = -10510543;
    public static final int RGBBACKGROUNDCHALLENGE = -13290187;
    /**
     * Board-sized background; it is null after a failed load because both background loaders clear
     * it before decoding.
     */
    public static Bitmap backgroundbmp;
    public static Bitmap nobmp;
    /**
     * Black one-pixel outline drawn around each tile bitmap; it is created in init, so init must
     * run before buildTile.
     */
    private static Paint paintborder;
    /**
     * Screen offset of the board's top-left corner that centres the grid of tiles.
     */
    public static int TOPX;
    public static int TOPY;
    /**
     * Tile size in pixels; the build methods always make it square, which the rotated drawing in
     * buildTile relies on.
     */
    public static int WIDTHTILE;
    public static int HEIGHTTILE;
    /**
     * Screen size last passed to a build method; calculateInSampleSize compares decoded images
     * against it.
     */
    public static int screenwidth;
    public static int screenheight;
    /**
     * One Ape per internal edge, index-aligned with boundaries so checkWin can update the Ape for
     * boundary i.
     */
    public static List<Ape> api;
    public static Bitmap ampollabmp;
    public static Bitmap undobmp;
    public static Bitmap okbmp;
    /**
     * Requested size of the ok and no bitmaps; loadokno then rewrites them with the size of the
     * scaled ok bitmap.
     */
    public static int oknowidth = 230;
    public static int oknoheight = 200;
    public static boolean initialized = false;
    /**
     * Size of api after loadapi: 4, 7, 12 or 17.
     */
    public static int totapi;
    /**
     * Levels in file order; a level's id equals its index here because ids count up from 0 as each
     * one is added.
     */
    public static ArrayList<Level> levels;
    public static int TOTLEVELS;
    public static Rect sfondoRect;
    /**
     * Seeded with the current time in init, so the sequence differs from one launch to the next.
     */
    public static Random rnd;
    public static int savedInSampleSize;
    public static DisplayMetrics metrics;
    /**
     * Tutorial progress read from shared preferences under the tag that follows it;
     * byebyetutorialtiler sets and stores -1.
     */
    public static int steptutorialtiler = 0;
    public static final String steptutorialtilertag = "PRESENTAZIONETILERMOSTRATA";
    /**
     * Progress of the later tutorial steps, stored by byebyesecondtutorialtiler with whatever
     * value it holds at that moment.
     */
    public static int secondandthirdsteptutorialtiler = 0;
    public static final String secondandthirdsteptutorialtilertag = "SECONDATERZAPRESENTAZIONETILERMOSTRATA";
    /**
     * Counts written by computeDistanceToWin: tiles already at their own position and tiles with
     * zero rotation.
     */
    public static int numofokpositions;
    public static int numofokrotations;
    public static boolean siglamostrata = false;

    /**
     * Two by two preview of the board's four images, rebuilt by loadtileskit and
     * loadchallengetileskit; the three icons below it are loaded once and then reused.
     */
    public static Bitmap tileskitsbmp;
    public static Bitmap tileskiticonbmp;
    public static Bitmap soundonbmp;
    public static Bitmap soundoffbmp;
    public static Typeface tf;

    public static BadgeManager badgemanager;

    /**
     * Must run before any level is built: it loads preferences and badges, creates the border
     * paint and font, and parses the levels resource into levels. A malformed number in that
     * resource throws NumberFormatException out of this method and a read failure throws
     * IOException, leaving any levels already added in the list.
     */
    public static void init(Context context) throws NumberFormatException, IOException{

        // Both tutorial counters default to 0 when nothing has been stored yet.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        steptutorialtiler = prefs.getInt(GameManager.steptutorialtilertag, 0);
        secondandthirdsteptutorialtiler = prefs.getInt(GameManager.secondandthirdsteptutorialtilertag, 0);

        // A new BadgeManager replaces any earlier one each time init runs.
        badgemanager = new BadgeManager();
        badgemanager.load(context);

        siglamostrata = false;

        savedInSampleSize = 1;

        levels = new ArrayList<Level>();

        rnd = new Random();
        rnd.setSeed(System.currentTimeMillis());

        tf = Typeface.createFromAsset(context.getAssets(), "fonts/SFSlapstickComicBold.ttf");

        metrics = null;

        paintborder = new Paint();
        paintborder.setColor(Color.BLACK);
        paintborder.setAlpha(255);
        paintborder.setStyle(Paint.Style.STROKE);
        paintborder.setStrokeWidth(1);

        Resources res = context.getResources();

        // The drag and cw bitmaps are decoded at their resource size, without scaling to the tile.
        bmpdrag = BitmapFactory.decodeResource(res, R.drawable.drag, null);
        bmpcw = BitmapFactory.decodeResource(res, R.drawable.cw, null);

        // The levels resource is text made of key:value lines, with a line starting === closing
        // each level.
        InputStream is = res.openRawResource(R.raw.levels);
        BufferedReader br = new BufferedReader(new InputStreamReader(is));

        String line;
        // The first level gets blockmovement and showdistance 2 here, before any line is read,
        // since only the levels after a separator are created inside the loop.
        Level l = new Level();
        int idx = 0;
        l.id = idx;
        l.blockmovement = true;
        l.showdistance = 2;

        // Lines are trimmed, so indentation and trailing spaces are ignored; blank lines and lines
        // with no known prefix fall through every test and are skipped.
        while ((line = br.readLine()) != null) {
            line = line.trim();
            // A separator stores the current level and starts the next with an id one higher. Text
            // after the last separator never reaches levels, so the file must end with === for its
            // final level to count.
            if (line.startsWith("===")) {
                GameManager.levels.add(l);
                l = new Level();
                idx++;
                l.id = idx;
                // Only the second and third levels get extra settings: level 1 blocks rotation
                // with showdistance 1, level 2 gets showdistance 3; later levels keep the defaults
                // of Level itself.
                if(l.id==1){
                    l.blockrotation = true;
                    l.showdistance = 1;
                }else if(l.id==2){
                    l.showdistance = 3;
                }
            } else {
                // Values are parsed from just after the first colon with no further trimming, so
                // BOARD:2 works but BOARD: 2 throws NumberFormatException; a line with no colon
                // parses the whole line and throws too. Example: BOARD:1 gives board 1, the
                // three-row, two-column layout.
                if (line.startsWith("BOARD")) {
                    l.board = Integer.parseInt(line.substring(line.indexOf(":") + 1));
                } else if (line.startsWith("SET")) {
                    l.set = Integer.parseInt(line.substring(line.indexOf(":") + 1));
                } else if (line.startsWith("POSITION")) {
                    // POSITION and ROTATION lines append, so their order in the file is the order
                    // of the lists; for example POSITION:3 then POSITION:0 gives positions [3, 0].
                    l.positions.add(Integer.parseInt(line.substring(line.indexOf(":") + 1)));
                } else if (line.startsWith("ROTATION")) {
                    l.rotations.add(Integer.parseInt(line.substring(line.indexOf(":") + 1)));
                }
            }
        }
        // Closing the reader also closes the resource stream it wraps.
        br.close();
        // Counts only the levels closed by a separator.
        TOTLEVELS = GameManager.levels.size();
    }

    /**
     * Marks the first tutorial as finished by setting -1 and storing it with commit, which writes
     * synchronously, so the value is persisted when the call returns.
     */
    public static void byebyetutorialtiler(Context context) {
        steptutorialtiler = -1;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(GameManager.steptutorialtilertag, steptutorialtiler);
        e.commit();
    }

    /**
     * Stores the current secondandthirdsteptutorialtiler without changing it; callers must set the
     * field first, or the old value is simply written again.
     */
    public static void byebyesecondtutorialtiler(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(GameManager.secondandthirdsteptutorialtilertag, secondandthirdsteptutorialtiler);
        e.commit();
    }

    /**
     * Picks the hint button image from the user's hint count: 0 or fewer uses help0, 1 to 4 use
     * the matching help1 to help4, 5 or more use help5; for example 3 gives help3. It also loads
     * the undo button; both are scaled to 100 by 100.
     */
    public static void loadampolla(Resources res) {

        try {
            // BrokenWorld.user must be set; otherwise the resulting exception is caught below and
            // both button bitmaps keep their earlier values.
            long tothelp = BrokenWorld.user.getTothelp(3);

            if (tothelp <= 0) {
                ampollabmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.help0, null), 100, 100, false);
            } else if (tothelp == 1) {
                ampollabmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.help1, null), 100, 100, false);
            } else if (tothelp == 2) {
                ampollabmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.help2, null), 100, 100, false);
            } else if (tothelp == 3) {
                ampollabmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.help3, null), 100, 100, false);
            } else if (tothelp == 4) {
                ampollabmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.help4, null), 100, 100, false);
            } else {
                ampollabmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.help5, null), 100, 100, false);
            }

            undobmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.undo, null), 100, 100, false);

        } catch (Exception e) {
            // Every failure in this method, including OutOfMemoryError caught below as Error, is
            // printed, reported to Countly as one event whose segment maps GameManager to the
            // method name, and followed by a garbage collection request; the method then returns
            // normally.
            e.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("GameManager", "loadampolla");
            Countly.sharedInstance().recordEvent("Exception", segmentation, 1);
            System.gc();
        } catch (java.lang.Error er) {
            // Error is caught separately so that an OutOfMemoryError while decoding does not
            // propagate; the event is named Error instead of Exception.
            er.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("GameManager", "loadampolla");
            Countly.sharedInstance().recordEvent("Error", segmentation, 1);
            System.gc();
        }
    }

    /**
     * Loads the ok and no bitmaps once; later calls do nothing while both are present.
     */
    public static void loadokno(Resources res) {

        // If either one is missing, both are decoded and scaled again.
        if (okbmp == null || nobmp == null) {
            try {
                okbmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.ok, null), oknowidth, oknoheight, false);
                nobmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.no, null), oknowidth, oknoheight, false);
                // Keeps oknowidth and oknoheight equal to okbmp's real size for the code that lays
                // it out.
                oknowidth = okbmp.getWidth();
                oknoheight = okbmp.getHeight();
            } catch (Exception e) {
                e.printStackTrace();
                Map<String, String> segmentation = new HashMap<String, String>();
                segmentation.put("GameManager", "loadokno");
                Countly.sharedInstance().recordEvent("Exception", segmentation, 1);
                System.gc();
            } catch (java.lang.Error er) {
                er.printStackTrace();
                Map<String, String> segmentation = new HashMap<String, String>();
                segmentation.put("GameManager", "loadokno");
                Countly.sharedInstance().recordEvent("Error", segmentation, 1);
                System.gc();
            }
        }
    }

    /**
     * Builds the tiles-kit preview for a challenge from four image codes, each 0 to 15, so a
     * challenge can mix pictures from different sets instead of using one set's four.
     */
    private static void loadchallengetileskit(Resources res, int im0, int im1, int im2, int im3) {

        int img0 = 0, img1 = 0, img2 = 0, img3 = 0;
        // Code c picks the image whose digits are c / 4 and c % 4: 0 is img00, 5 is img11, 14 is
        // img32; 15 and any value outside 0 to 14 give img33. The same mapping repeats for each of
        // the four codes.
        switch (im0) {
            case 0:
                img0 = R.drawable.img00;
                break;
            case 1:
                img0 = R.drawable.img01;
                break;
            case 2:
                img0 = R.drawable.img02;
                break;
            case 3:
                img0 = R.drawable.img03;
                break;
            case 4:
                img0 = R.drawable.img10;
                break;
            case 5:
                img0 = R.drawable.img11;
                break;
            case 6:
                img0 = R.drawable.img12;
                break;
            case 7:
                img0 = R.drawable.img13;
                break;
            case 8:
                img0 = R.drawable.img20;
                break;
            case 9:
                img0 = R.drawable.img21;
                break;
            case 10:
                img0 = R.drawable.img22;
                break;
            case 11:
                img0 = R.drawable.img23;
                break;
            case 12:
                img0 = R.drawable.img30;
                break;
            case 13:
                img0 = R.drawable.img31;
                break;
            case 14:
                img0 = R.drawable.img32;
                break;
            default:
                img0 = R.drawable.img33;
                break;
        }
        switch (im1) {
            case 0:
                img1 = R.drawable.img00;
                break;
            case 1:
                img1 = R.drawable.img01;
                break;
            case 2:
                img1 = R.drawable.img02;
                break;
            case 3:
                img1 = R.drawable.img03;
                break;
            case 4:
                img1 = R.drawable.img10;
                break;
            case 5:
                img1 = R.drawable.img11;
                break;
            case 6:
                img1 = R.drawable.img12;
                break;
            case 7:
                img1 = R.drawable.img13;
                break;
            case 8:
                img1 = R.drawable.img20;
                break;
            case 9:
                img1 = R.drawable.img21;
                break;
            case 10:
                img1 = R.drawable.img22;
                break;
            case 11:
                img1 = R.drawable.img23;
                break;
            case 12:
                img1 = R.drawable.img30;
                break;
            case 13:
                img1 = R.drawable.img31;
                break;
            case 14:
                img1 = R.drawable.img32;
                break;
            default:
                img1 = R.drawable.img33;
                break;
        }
        switch (im2) {
            case 0:
                img2 = R.drawable.img00;
                break;
            case 1:
                img2 = R.drawable.img01;
                break;
            case 2:
                img2 = R.drawable.img02;
                break;
            case 3:
                img2 = R.drawable.img03;
                break;
            case 4:
                img2 = R.drawable.img10;
                break;
            case 5:
                img2 = R.drawable.img11;
                break;
            case 6:
                img2 = R.drawable.img12;
                break;
            case 7:
                img2 = R.drawable.img13;
                break;
            case 8:
                img2 = R.drawable.img20;
                break;
            case 9:
                img2 = R.drawable.img21;
                break;
            case 10:
                img2 = R.drawable.img22;
                break;
            case 11:
                img2 = R.drawable.img23;
                break;
            case 12:
                img2 = R.drawable.img30;
                break;
            case 13:
                img2 = R.drawable.img31;
                break;
            case 14:
                img2 = R.drawable.img32;
                break;
            default:
                img2 = R.drawable.img33;
                break;
        }
        switch (im3) {
            case 0:
                img3 = R.drawable.img00;
                break;
            case 1:
                img3 = R.drawable.img01;
                break;
            case 2:
                img3 = R.drawable.img02;
                break;
            case 3:
                img3 = R.drawable.img03;
                break;
            case 4:
                img3 = R.drawable.img10;
                break;
            case 5:
                img3 = R.drawable.img11;
                break;
            case 6:
                img3 = R.drawable.img12;
                break;
            case 7:
                img3 = R.drawable.img13;
                break;
            case 8:
                img3 = R.drawable.img20;
                break;
            case 9:
                img3 = R.drawable.img21;
                break;
            case 10:
                img3 = R.drawable.img22;
                break;
            case 11:
                img3 = R.drawable.img23;
                break;
            case 12:
                img3 = R.drawable.img30;
                break;
            case 13:
                img3 = R.drawable.img31;
                break;
            case 14:
                img3 = R.drawable.img32;
                break;
            default:
                img3 = R.drawable.img33;
                break;
        }

        // Needs WIDTHTILE and HEIGHTTILE already set, which is why initChallengeResources calls
        // this after buildchallengetiles.
        try {
            // The preview is two tiles wide and two high, one cell per image.
            tileskitsbmp = Bitmap.createBitmap(WIDTHTILE * 2, HEIGHTTILE * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(tileskitsbmp);
            // The black fill shows only where an image leaves its cell uncovered.
            canvas.drawColor(Color.BLACK);

            Bitmap img0bmp = BitmapFactory.decodeResource(res, img0, null);
            Bitmap img0bmpResized = Bitmap.createScaledBitmap(img0bmp, WIDTHTILE, HEIGHTTILE, false);
            img0bmp = null;
            // Images go in reading order: img0 top-left, img1 top-right, img2 bottom-left, img3
            // bottom-right. Each local reference is dropped right after use so that decode can be
            // collected before the next one.
            canvas.drawBitmap(img0bmpResized, 0, 0, null);
            img0bmpResized = null;

            Bitmap img1bmp = BitmapFactory.decodeResource(res, img1, null);
            Bitmap img1bmpResized = Bitmap.createScaledBitmap(img1bmp, WIDTHTILE, HEIGHTTILE, false);
            img1bmp = null;
            canvas.drawBitmap(img1bmpResized, WIDTHTILE, 0, null);
            img1bmpResized = null;

            Bitmap img2bmp = BitmapFactory.decodeResource(res, img2, null);
            Bitmap img2bmpResized = Bitmap.createScaledBitmap(img2bmp, WIDTHTILE, HEIGHTTILE, false);
            img2bmp = null;
            canvas.drawBitmap(img2bmpResized, 0, HEIGHTTILE, null);
            img2bmpResized = null;

            Bitmap img3bmp = BitmapFactory.decodeResource(res, img3, null);
            Bitmap img3bmpResized = Bitmap.createScaledBitmap(img3bmp, WIDTHTILE, HEIGHTTILE, false);
            img3bmp = null;
            canvas.drawBitmap(img3bmpResized, WIDTHTILE, HEIGHTTILE, null);
            img3bmpResized = null;

            // Icons are decoded only while null, so one copy serves every later board.
            if (tileskiticonbmp == null) {
                tileskiticonbmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.tileskit, null), 100, 100, false);
            }
            if (soundonbmp == null) {
                soundonbmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.soundon, null), 100, 100, false);
            }
            if (soundoffbmp == null) {
                soundoffbmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.soundoff, null), 100, 100, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("GameManager", "loadchallengetileskit");
            Countly.sharedInstance().recordEvent("Exception", segmentation, 1);
            System.gc();
        } catch (java.lang.Error er) {
            er.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("GameManager", "loadchallengetileskit");
            Countly.sharedInstance().recordEvent("Error", segmentation, 1);
            System.gc();
        }
    }

    /**
     * Builds the same two by two preview from the four images of one set.
     */
    private static void loadtileskit(Resources res, int set) {

        int img0 = 0, img1 = 0, img2 = 0, img3 = 0;
        // Set 0 uses img00 to img03, set 1 uses img10 to img13, and any other value uses img20 to
        // img23.
        switch (set) {
            case 0:
                img0 = R.drawable.img00;
                img1 = R.drawable.img01;
                img2 = R.drawable.img02;
                img3 = R.drawable.img03;
                break;
            case 1:
                img0 = R.drawable.img10;
                img1 = R.drawable.img11;
                img2 = R.drawable.img12;
                img3 = R.drawable.img13;
                break;
            default:
                img0 = R.drawable.img20;
                img1 = R.drawable.img21;
                img2 = R.drawable.img22;
                img3 = R.drawable.img23;
                break;
        }
        try {
            // Sized from WIDTHTILE and HEIGHTTILE, so buildtiles must have run first, which
            // initSinglePlayerLevelResources ensures.
            tileskitsbmp = Bitmap.createBitmap(WIDTHTILE * 2, HEIGHTTILE * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(tileskitsbmp);
            canvas.drawColor(Color.BLACK);

            Bitmap img0bmp = BitmapFactory.decodeResource(res, img0, null);
            Bitmap img0bmpResized = Bitmap.createScaledBitmap(img0bmp, WIDTHTILE, HEIGHTTILE, false);
            img0bmp = null;
            canvas.drawBitmap(img0bmpResized, 0, 0, null);
            img0bmpResized = null;

            Bitmap img1bmp = BitmapFactory.decodeResource(res, img1, null);
            Bitmap img1bmpResized = Bitmap.createScaledBitmap(img1bmp, WIDTHTILE, HEIGHTTILE, false);
            img1bmp = null;
            canvas.drawBitmap(img1bmpResized, WIDTHTILE, 0, null);
            img1bmpResized = null;

            Bitmap img2bmp = BitmapFactory.decodeResource(res, img2, null);
            Bitmap img2bmpResized = Bitmap.createScaledBitmap(img2bmp, WIDTHTILE, HEIGHTTILE, false);
            img2bmp = null;
            canvas.drawBitmap(img2bmpResized, 0, HEIGHTTILE, null);
            img2bmpResized = null;

            Bitmap img3bmp = BitmapFactory.decodeResource(res, img3, null);
            Bitmap img3bmpResized = Bitmap.createScaledBitmap(img3bmp, WIDTHTILE, HEIGHTTILE, false);
            img3bmp = null;
            canvas.drawBitmap(img3bmpResized, WIDTHTILE, HEIGHTTILE, null);
            img3bmpResized = null;

            if (tileskiticonbmp == null) {
                tileskiticonbmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.tileskit, null), 100, 100, false);
            }
            if (soundonbmp == null) {
                soundonbmp =  Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.soundon, null), 100, 100, false);
            }
            if (soundoffbmp == null) {
                soundoffbmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.soundoff, null), 100, 100, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("GameManager", "loadtileskit");
            Countly.sharedInstance().recordEvent("Exception", segmentation, 1);
            System.gc();
        } catch (java.lang.Error er) {
            er.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("GameManager", "loadtileskit");
            Countly.sharedInstance().recordEvent("Error", segmentation, 1);
            System.gc();
        }
    }

    /**
     * Prepares everything for single-player level number level, an index into levels. Order
     * matters: buildtiles sets the tile size and screen size that the help, background and kit
     * loaders read afterwards.
     */
    public static void initSinglePlayerLevelResources(Resources res, int width, int height, int level) {
        //Costruisco le tiles
        int board = GameManager.levels.get(level).board;
        // Each layout passes rows, columns and its count of internal edges,
        // rows*(cols-1)+(rows-1)*cols: two by two gives 2+2=4, three rows by two columns 3+4=7,
        // three by three 6+6=12, four rows by three columns 8+9=17.
        if (board == BOARD2X2) {
            buildtiles(res, width, height, 2, 2, 4, GameManager.levels.get(level).set);
        } else if (board == BOARD3X2) {
            buildtiles(res, width, height, 3, 2, 7, GameManager.levels.get(level).set);
        } else if (board == BOARD3X3) {
            buildtiles(res, width, height, 3, 3, 12, GameManager.levels.get(level).set);
        } else {
            buildtiles(res, width, height, 4, 3, 17, GameManager.levels.get(level).set);
        }

        loadHelpResources(res);

        //carico sfondo, api e icone
        loadbackground(res, board, GameManager.levels.get(level).set);
        // loadapi makes one Ape per internal edge, so api matches the boundary count chosen above.
        loadapi(board);
        loadampolla(res);
        // Runs last; on its first call it also loads the shared icons.
        loadtileskit(res, GameManager.levels.get(level).set);
    }

    /**
     * Prepares a challenge board; level here is a board code from BOARD2X2 to BOARD4X3, not an
     * index into levels, and the descriptor picks the four images.
     */
    public static void initChallengeResources(Resources res, int width, int height, int level, String descrizionerisorsechallenge) {

        // Characters 2-3, 4-5, 6-7 and 8-9 of the descriptor are read as two-digit image codes and
        // the first two are not used; a string shorter than 10 throws
        // StringIndexOutOfBoundsException and a non-digit throws NumberFormatException, neither
        // caught here. Example: 0100051015 gives codes 0, 5, 10, 15, that is img00, img11, img22,
        // img33.
        int img0id = Integer.parseInt(descrizionerisorsechallenge.substring(2, 4));
        int img1id = Integer.parseInt(descrizionerisorsechallenge.substring(4, 6));
        int img2id = Integer.parseInt(descrizionerisorsechallenge.substring(6, 8));
        int img3id = Integer.parseInt(descrizionerisorsechallenge.substring(8, 10));

        //Costruisco le tiles
        if (level == BOARD2X2) {
            // Same row, column and edge counts as for single-player boards.
            buildchallengetiles(res, width, height, 2, 2, 4, img0id, img1id, img2id, img3id);
        } else if (level == BOARD3X2) {
            buildchallengetiles(res, width, height, 3, 2, 7, img0id, img1id, img2id, img3id);
        } else if (level == BOARD3X3) {
            buildchallengetiles(res, width, height, 3, 3, 12, img0id, img1id, img2id, img3id);
        } else {
            buildchallengetiles(res, width, height, 4, 3, 17, img0id, img1id, img2id, img3id);
        }

        loadHelpResources(res);

        //carico sfondo, api e icone
        loadbackgroundchallenge(res, level);
        // Passing level as the board code keeps api aligned with the boundaries built above.
        loadapi(level);
        loadampolla(res);
        // The preview shows the four chosen pictures in descriptor order.
        loadchallengetileskit(res, img0id, img1id, img2id, img3id);
    }

    /**
     * Cuts a horizontal sprite strip into BMP_COLUMNS_APE frames and scales each to 100 by 100 as
     * an anti-aliased drawable; bmpape keeps the whole strip. Example: an 800 by 120 strip gives
     * eight 100 by 120 frames, each stretched to 100 by 100.
     */
    private static void loadapeimages(Resources res, int drawableid) {

        try {
            bmpape = BitmapFactory.decodeResource(res, drawableid);
            // Integer division: if the strip width is not a multiple of 8, the leftover right-hand
            // pixels belong to no frame.
            width_ape = bmpape.getWidth() / BMP_COLUMNS_APE;
            height_ape = bmpape.getHeight();
            bmpdrawable_ape = new BitmapDrawable[BMP_COLUMNS_APE];
            for (int i = 0; i < BMP_COLUMNS_APE; i++) {
                // Frame i starts at x = width_ape * i; with 100-wide frames, frame 3 begins at x
                // 300.
                Bitmap bmpTmp = Bitmap.createBitmap(bmpape, width_ape * i, 0, width_ape, height_ape);
                bmpTmp = Bitmap.createScaledBitmap(bmpTmp, 100, 100, false);
                bmpdrawable_ape[i] = new BitmapDrawable(res, bmpTmp);
                bmpdrawable_ape[i].setAntiAlias(true);
            }
            // From here on width_ape and height_ape describe the scaled frames, not the source.
            width_ape = 100;
            height_ape = 100;

        } catch (Exception e) {
            e.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("GameManager", "loadapeimages");
            Countly.sharedInstance().recordEvent("Exception", segmentation, 1);
            System.gc();
        } catch (java.lang.Error er) {
            er.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("GameManager", "loadapeimages");
            Countly.sharedInstance().recordEvent("Error", segmentation, 1);
            System.gc();
        }
    }

    /**
     * Builds the four hint bitmaps at two thirds of a tile and computes the offset that centres
     * them in a tile.
     */
    private static void loadHelpResources(Resources res){

        try {
            Bitmap imageup = BitmapFactory.decodeResource(res, R.drawable.helpup, null);
            // Multiplying before dividing keeps the integer result close: a 300-pixel tile gives
            // hints of 200 by 200. The decoded image is scaled and then drawn into a separately
            // allocated bitmap of that size.
            bmphelpup = Bitmap.createBitmap(WIDTHTILE * 2 / 3, HEIGHTTILE * 2 / 3, Bitmap.Config.ARGB_8888);
            Canvas canvasup = new Canvas(bmphelpup);
            Bitmap sourceBitmapup = Bitmap.createScaledBitmap(imageup, WIDTHTILE * 2 / 3, HEIGHTTILE * 2 / 3, false);
            canvasup.drawBitmap(sourceBitmapup, 0, 0, null);
            // The full-size decode is recycled at once; only the scaled copy drawn into bmphelpup
            // is kept.
            imageup.recycle();
            imageup = null;

            Bitmap imagerotate = BitmapFactory.decodeResource(res, R.drawable.helprotate, null);
            bmphelprotate = Bitmap.createBitmap(WIDTHTILE * 2 / 3, HEIGHTTILE * 2 / 3, Bitmap.Config.ARGB_8888);
            Canvas canvasrotate = new Canvas(bmphelprotate);
            Bitmap sourceBitmaprotate = Bitmap.createScaledBitmap(imagerotate, WIDTHTILE * 2 / 3, HEIGHTTILE * 2 / 3, false);
            canvasrotate.drawBitmap(sourceBitmaprotate, 0, 0, null);
            imagerotate.recycle();
            imagerotate = null;

            Bitmap imageok = BitmapFactory.decodeResource(res, R.drawable.helpok, null);
            bmphelpok = Bitmap.createBitmap(WIDTHTILE * 2 / 3, HEIGHTTILE * 2 / 3, Bitmap.Config.ARGB_8888);
            Canvas canvasok = new Canvas(bmphelpok);
            Bitmap sourceBitmapok = Bitmap.createScaledBitmap(imageok, WIDTHTILE * 2 / 3, HEIGHTTILE * 2 / 3, false);
            canvasok.drawBitmap(sourceBitmapok, 0, 0, null);
            imageok.recycle();
            imageok = null;

            Bitmap imagesbagliato = BitmapFactory.decodeResource(res, R.drawable.helpsbagliato, null);
            bmphelpsbagliato = Bitmap.createBitmap(WIDTHTILE * 2 / 3, HEIGHTTILE * 2 / 3, Bitmap.Config.ARGB_8888);
            Canvas canvassbagliato = new Canvas(bmphelpsbagliato);
            Bitmap sourceBitmapsbagliato = Bitmap.createScaledBitmap(imagesbagliato, WIDTHTILE * 2 / 3, HEIGHTTILE * 2 / 3, false);
            canvassbagliato.drawBitmap(sourceBitmapsbagliato, 0, 0, null);
            imagesbagliato.recycle();
            imagesbagliato = null;

            // Example: tile 300 and hint 200 give xhelp = 150 - 100 = 50 and centerxhelp = 50 +
            // 100 = 150, the tile's centre.
            xhelp = (WIDTHTILE / 2 - bmphelpok.getWidth() / 2);
            yhelp = (HEIGHTTILE / 2 - bmphelpok.getHeight() / 2);
            centerxhelp = xhelp + bmphelpok.getWidth() / 2;
            centeryhelp = yhelp + bmphelpok.getHeight() / 2;

        } catch (Exception e) {
            e.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("GameManager", "loadHelpResources");
            Countly.sharedInstance().recordEvent("Exception", segmentation, 1);
            System.gc();
        } catch (java.lang.Error er) {
            er.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("GameManager", "loadHelpResources");
            Countly.sharedInstance().recordEvent("Error", segmentation, 1);
            System.gc();
        }
    }

    /**
     * Fills api with Ape objects numbered 0 to n-1 for the board, where n is its internal-edge
     * count: 4, 7, 12 or 17.
     */
    private static void loadapi(int board) {

        // A new list on each call, so the Apes of a previous board are dropped.
        api = new ArrayList<Ape>();
        api.add(new Ape(board, 0));
        api.add(new Ape(board, 1));
        api.add(new Ape(board, 2));
        api.add(new Ape(board, 3));
        // Each larger board extends the smaller one's list: 4, then three more for 7, five more
        // for 12 and five more for 17.
        if (board == BOARD2X2) {
            totapi = api.size();
        } else {
            api.add(new Ape(board, 4));
            api.add(new Ape(board, 5));
            api.add(new Ape(board, 6));
            if (board == BOARD3X2) {
                totapi = api.size();
            } else {
                api.add(new Ape(board, 7));
                api.add(new Ape(board, 8));
                api.add(new Ape(board, 9));
                api.add(new Ape(board, 10));
                api.add(new Ape(board, 11));
                if (board == BOARD3X3) {
                    totapi = api.size();
                } else {
                    api.add(new Ape(board, 12));
                    api.add(new Ape(board, 13));
                    api.add(new Ape(board, 14));
                    api.add(new Ape(board, 15));
                    api.add(new Ape(board, 16));
                    totapi = api.size();
                }
            }
        }
    }

    /**
     * Decodes a resource at a power-of-two reduction chosen from the screen size, so the callers
     * scale a smaller bitmap to the board instead of the full-size image.
     */
    public static Bitmap getResizedBitmap(Resources resources, int resid) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;

        // The first pass reads only outWidth and outHeight without allocating pixels; the second,
        // after inSampleSize is set, decodes for real.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resid, options);
        options.inSampleSize = calculateInSampleSize(options);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resid, options);
    }

    /**
     * Returns 1 if the image fits the screen in both dimensions; otherwise it doubles at least
     * once and keeps doubling while both halved dimensions still exceed the screen. Example: 2400
     * wide and 1600 high on a 1080 by 600 screen: 2 leaves 1200 by 800, both over, so 4 leaves 600
     * by 400 and the loop stops; the result is 4.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Needs screenwidth and screenheight, which a build method sets first.
        if (height > GameManager.screenheight || width > GameManager.screenwidth) {
            do {
                inSampleSize *= 2;
            } while (((height / inSampleSize) > GameManager.screenheight) && ((width / inSampleSize) > GameManager.screenwidth));
        }
        return inSampleSize;
    }

    /**
     * Chooses colour, Ape sprite strip and background for a level's set and board; the background
     * is scaled to columns times rows of tiles. Sets other than 0 and 1 use the third set's
     * resources.
     */
    private static void loadbackground(Resources res, int board, int set) {

        try {
            // Cleared first, so a failure below leaves no background from the previous board.
            backgroundbmp = null;
            switch (set) {
                case 0:
                    // The colour and sprites are set before the background decode, so they stay in
                    // place even if that decode fails.
                    GameManager.rgbbackground = RGBBACKGROUND0;
                    loadapeimages(res, R.drawable.adesivo);
                    Bitmap image = getResizedBitmap(res, R.drawable.sfondo02x2);
                    // Set 0 has a single background, scaled to two tiles by two whatever the
                    // board.
                    backgroundbmp = Bitmap.createScaledBitmap(image, WIDTHTILE * 2, HEIGHTTILE * 2, false);
                    break;
                case 1:
                    GameManager.rgbbackground = RGBBACKGROUND1;
                    loadapeimages(res, R.drawable.bullone);
                    // Sets 1 and above pick a background drawn for each board shape.
                    if (board == BOARD2X2) {
                        image = getResizedBitmap(res, R.drawable.sfondo12x2);
                        backgroundbmp = Bitmap.createScaledBitmap(image, WIDTHTILE * 2, HEIGHTTILE * 2, false);
                    } else if (board == BOARD3X2) {
                        image = getResizedBitmap(res, R.drawable.sfondo12x3);
                        // Width is columns and height is rows: the three-row, two-column board
                        // gets 2 tiles by 3.
                        backgroundbmp = Bitmap.createScaledBitmap(image, WIDTHTILE * 2, HEIGHTTILE * 3, false);
                    } else if (board == BOARD3X3) {
                        image = getResizedBitmap(res, R.drawable.sfondo13x3);
                        backgroundbmp = Bitmap.createScaledBitmap(image, WIDTHTILE * 3, HEIGHTTILE * 3, false);
                    } else {
                        image = getResizedBitmap(res, R.drawable.sfondo13x4);
                        backgroundbmp = Bitmap.createScaledBitmap(image, WIDTHTILE * 3, HEIGHTTILE * 4, false);
                    }
                    break;
                default:
                    GameManager.rgbbackground = RGBBACKGROUND2;
                    loadapeimages(res, R.drawable.ape);
                    if (board == BOARD2X2) {
                        image = getResizedBitmap(res, R.drawable.sfondo22x2);
                        backgroundbmp = Bitmap.createScaledBitmap(image, WIDTHTILE * 2, HEIGHTTILE * 2, false);
                    } else if (board == BOARD3X2) {
                        image = getResizedBitmap(res, R.drawable.sfondo22x3);
                        backgroundbmp = Bitmap.createScaledBitmap(image, WIDTHTILE * 2, HEIGHTTILE * 3, false);
                    } else if (board == BOARD3X3) {
                        image = getResizedBitmap(res, R.drawable.sfondo23x3);
                        backgroundbmp = Bitmap.createScaledBitmap(image, WIDTHTILE * 3, HEIGHTTILE * 3, false);
                    } else {
                        image = getResizedBitmap(res, R.drawable.sfondo23x4);
                        backgroundbmp = Bitmap.createScaledBitmap(image, WIDTHTILE * 3, HEIGHTTILE * 4, false);
                    }
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("GameManager", "loadbackground");
            Countly.sharedInstance().recordEvent("Exception", segmentation, 1);
            System.gc();
        } catch (java.lang.Error er) {
            er.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("GameManager", "loadbackground");
            Countly.sharedInstance().recordEvent("Error", segmentation, 1);
            System.gc();
        }
    }

    /**
     * Challenge counterpart of loadbackground: one fixed colour and sprite strip, with the
     * background chosen by board only.
     */
    private static void loadbackgroundchallenge(Resources res, int board) {

        try {
            backgroundbmp = null;
            GameManager.rgbbackground = RGBBACKGROUNDCHALLENGE;
            // Every challenge uses the stella strip for its Ape sprites.
            loadapeimages(res, R.drawable.stella);
            if (board == BOARD2X2) {
                Bitmap image = getResizedBitmap(res, R.drawable.sfondo32x2);
                backgroundbmp = Bitmap.createScaledBitmap(image, WIDTHTILE * 2, HEIGHTTILE * 2, false);
            } else if (board == BOARD3X2) {
                Bitmap image = getResizedBitmap(res, R.drawable.sfondo32x3);
                backgroundbmp = Bitmap.createScaledBitmap(image, WIDTHTILE * 2, HEIGHTTILE * 3, false);
            } else if (board == BOARD3X3) {
                Bitmap image = getResizedBitmap(res, R.drawable.sfondo33x3);
                backgroundbmp = Bitmap.createScaledBitmap(image, WIDTHTILE * 3, HEIGHTTILE * 3, false);
            } else {
                Bitmap image = getResizedBitmap(res, R.drawable.sfondo33x4);
                backgroundbmp = Bitmap.createScaledBitmap(image, WIDTHTILE * 3, HEIGHTTILE * 4, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("GameManager", "loadbackgroundChallenge");
            Countly.sharedInstance().recordEvent("Exception", segmentation, 1);
            System.gc();
        } catch (java.lang.Error er) {
            er.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("GameManager", "loadbackgroundChallenge");
            Countly.sharedInstance().recordEvent("Error", segmentation, 1);
            System.gc();
        }
    }

    /**
     * Sets up a challenge grid like buildtiles, except that each of the four images is picked by
     * its own code 0 to 15 instead of by a set.
     */
    private static void buildchallengetiles(Resources res, int width, int height, int numrows, int numcols, int numboundaries, int img0, int img1, int img2, int img3) {

        try {
            // Stored for calculateInSampleSize, which the background loaders call later.
            screenwidth = width;
            screenheight = height;
            NUMROWS = numrows;
            NUMCOLS = numcols;
            NUMTILES = NUMROWS * NUMCOLS;
            NUMBOUNDARIES = numboundaries;

            // Tiles are square, sized by the tighter of the two directions, and the grid is
            // centred. Example: 1080 by 1920 with two columns and three rows gives x = 540 and y =
            // 640, so tiles are 540, TOPX = 0 and TOPY = (1920 - 1620) / 2 = 150.
            int x = width / NUMCOLS;
            int y = height / NUMROWS;
            if (x < y) {
                WIDTHTILE = x;
                HEIGHTTILE = x;
                TOPX = (width - (WIDTHTILE * NUMCOLS)) / 2;
                TOPY = (height - (HEIGHTTILE * NUMROWS)) / 2;
            } else {
                WIDTHTILE = y;
                HEIGHTTILE = y;
                TOPX = (width - (WIDTHTILE * NUMCOLS)) / 2;
                TOPY = (height - (HEIGHTTILE * NUMROWS)) / 2;
            }

            // Fresh boundaries with their default side ids; the side pairs they join are not set
            // here.
            boundaries = new Boundary[NUMBOUNDARIES];
            for (int i = 0; i < NUMBOUNDARIES; i++) {
                boundaries[i] = new Boundary();
            }

            // Image slot k gets the picture for its code by the same mapping as
            // loadchallengetileskit: c / 4 and c % 4 pick the file, and 15 or any out-of-range
            // value gives img33.
            images = new Image[NUMIMAGES];
            switch (img0) {
                case 0:
                    loadImage(res, 0, R.drawable.img00);
                    break;
                case 1:
                    loadImage(res, 0, R.drawable.img01);
                    break;
                case 2:
                    loadImage(res, 0, R.drawable.img02);
                    break;
                case 3:
                    loadImage(res, 0, R.drawable.img03);
                    break;
                case 4:
                    loadImage(res, 0, R.drawable.img10);
                    break;
                case 5:
                    loadImage(res, 0, R.drawable.img11);
                    break;
                case 6:
                    loadImage(res, 0, R.drawable.img12);
                    break;
                case 7:
                    loadImage(res, 0, R.drawable.img13);
                    break;
                case 8:
                    loadImage(res, 0, R.drawable.img20);
                    break;
                case 9:
                    loadImage(res, 0, R.drawable.img21);
                    break;
                case 10:
                    loadImage(res, 0, R.drawable.img22);
                    break;
                case 11:
                    loadImage(res, 0, R.drawable.img23);
                    break;
                case 12:
                    loadImage(res, 0, R.drawable.img30);
                    break;
                case 13:
                    loadImage(res, 0, R.drawable.img31);
                    break;
                case 14:
                    loadImage(res, 0, R.drawable.img32);
                    break;
                default:
                    loadImage(res, 0, R.drawable.img33);
                    break;
            }
            switch (img1) {
                case 0:
                    loadImage(res, 1, R.drawable.img00);
                    break;
                case 1:
                    loadImage(res, 1, R.drawable.img01);
                    break;
                case 2:
                    loadImage(res, 1, R.drawable.img02);
                    break;
                case 3:
                    loadImage(res, 1, R.drawable.img03);
                    break;
                case 4:
                    loadImage(res, 1, R.drawable.img10);
                    break;
                case 5:
                    loadImage(res, 1, R.drawable.img11);
                    break;
                case 6:
                    loadImage(res, 1, R.drawable.img12);
                    break;
                case 7:
                    loadImage(res, 1, R.drawable.img13);
                    break;
                case 8:
                    loadImage(res, 1, R.drawable.img20);
                    break;
                case 9:
                    loadImage(res, 1, R.drawable.img21);
                    break;
                case 10:
                    loadImage(res, 1, R.drawable.img22);
                    break;
                case 11:
                    loadImage(res, 1, R.drawable.img23);
                    break;
                case 12:
                    loadImage(res, 1, R.drawable.img30);
                    break;
                case 13:
                    loadImage(res, 1, R.drawable.img31);
                    break;
                case 14:
                    loadImage(res, 1, R.drawable.img32);
                    break;
                default:
                    loadImage(res, 1, R.drawable.img33);
                    break;
            }
            switch (img2) {
                case 0:
                    loadImage(res, 2, R.drawable.img00);
                    break;
                case 1:
                    loadImage(res, 2, R.drawable.img01);
                    break;
                case 2:
                    loadImage(res, 2, R.drawable.img02);
                    break;
                case 3:
                    loadImage(res, 2, R.drawable.img03);
                    break;
                case 4:
                    loadImage(res, 2, R.drawable.img10);
                    break;
                case 5:
                    loadImage(res, 2, R.drawable.img11);
                    break;
                case 6:
                    loadImage(res, 2, R.drawable.img12);
                    break;
                case 7:
                    loadImage(res, 2, R.drawable.img13);
                    break;
                case 8:
                    loadImage(res, 2, R.drawable.img20);
                    break;
                case 9:
                    loadImage(res, 2, R.drawable.img21);
                    break;
                case 10:
                    loadImage(res, 2, R.drawable.img22);
                    break;
                case 11:
                    loadImage(res, 2, R.drawable.img23);
                    break;
                case 12:
                    loadImage(res, 2, R.drawable.img30);
                    break;
                case 13:
                    loadImage(res, 2, R.drawable.img31);
                    break;
                case 14:
                    loadImage(res, 2, R.drawable.img32);
                    break;
                default:
                    loadImage(res, 2, R.drawable.img33);
                    break;
            }
            switch (img3) {
                case 0:
                    loadImage(res, 3, R.drawable.img00);
                    break;
                case 1:
                    loadImage(res, 3, R.drawable.img01);
                    break;
                case 2:
                    loadImage(res, 3, R.drawable.img02);
                    break;
                case 3:
                    loadImage(res, 3, R.drawable.img03);
                    break;
                case 4:
                    loadImage(res, 3, R.drawable.img10);
                    break;
                case 5:
                    loadImage(res, 3, R.drawable.img11);
                    break;
                case 6:
                    loadImage(res, 3, R.drawable.img12);
                    break;
                case 7:
                    loadImage(res, 3, R.drawable.img13);
                    break;
                case 8:
                    loadImage(res, 3, R.drawable.img20);
                    break;
                case 9:
                    loadImage(res, 3, R.drawable.img21);
                    break;
                case 10:
                    loadImage(res, 3, R.drawable.img22);
                    break;
                case 11:
                    loadImage(res, 3, R.drawable.img23);
                    break;
                case 12:
                    loadImage(res, 3, R.drawable.img30);
                    break;
                case 13:
                    loadImage(res, 3, R.drawable.img31);
                    break;
                case 14:
                    loadImage(res, 3, R.drawable.img32);
                    break;
                default:
                    loadImage(res, 3, R.drawable.img33);
                    break;
            }

            // Sides 0 and 1 are the top and bottom halves of image 0, 2 and 3 of image 1, and so
            // on up to 6 and 7 for image 3.
            sides = new Side[NUMSIDES];
            buildSide(0, 0);
            buildSide(2, 1);
            buildSide(4, 2);
            buildSide(6, 3);

            // The calls below fill exactly NUMTILES entries: 4, 6, 9 or 12.
            tiles = new Tile[NUMTILES];

            //board2x2 e 3x2
            if (NUMCOLS == 2) {
                // Arguments are tile id, then side ids for top, right, bottom and left, then the
                // corner flag. With two columns tiles 0 and 1 are always corners, 2 and 3 only
                // when there are two rows, and 4 and 5 complete the third row.
                buildTile(0, 1, 3, 1, 4, true);
                buildTile(1, 0, 7, 7, 2, true);
                buildTile(2, 0, 5, 4, 3, NUMROWS != 3);
                buildTile(3, 6, 0, 3, 4, NUMROWS != 3);
                if (NUMROWS == 3) {
                    buildTile(4, 5, 6, 1, 2, true);
                    buildTile(5, 2, 6, 5, 7, true);
                }

            } else {
                //COLS==3
                buildTile(0, 1, 3, 1, 4, true);
                // With three columns exactly four tiles are flagged as corners: 0 and 2, then
                // either 6 and 8 for three rows or 9 and 11 for four.
                buildTile(1, 0, 7, 7, 2, false);
                buildTile(2, 6, 4, 3, 6, true);
                buildTile(3, 0, 5, 4, 3, false);
                buildTile(4, 6, 0, 3, 4, false);
                buildTile(5, 2, 0, 5, 1, false);
                buildTile(6, 5, 6, 1, 2, NUMROWS != 4 ? true : false);
                buildTile(7, 2, 6, 5, 7, false);
                buildTile(8, 4, 0, 2, 7, NUMROWS != 4 ? true : false);
                // Only the four-row board has tiles 9 to 11, its bottom row.
                if (NUMROWS == 4) {
                    buildTile(9, 0, 7, 3, 5, true);
                    buildTile(10, 4, 1, 2, 6, false);
                    buildTile(11, 3, 7, 5, 0, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("GameManager", "buildchallengetiles");
            Countly.sharedInstance().recordEvent("Exception", segmentation, 1);
            System.gc();
        } catch (java.lang.Error er) {
            er.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("GameManager", "buildchallengetiles");
            Countly.sharedInstance().recordEvent("Error", segmentation, 1);
            System.gc();
        }
    }

    /**
     * Single-player version: fixes the grid and square tile size, creates boundaries, loads the
     * four images of set and paints every tile.
     */
    private static void buildtiles(Resources res, int width, int height, int numrows, int numcols, int numboundaries, int set) {

        try {
            screenwidth = width;
            screenheight = height;
            NUMROWS = numrows;
            NUMCOLS = numcols;
            NUMTILES = NUMROWS * NUMCOLS;
            NUMBOUNDARIES = numboundaries;

            // Example on a landscape 1920 by 1080 screen with three columns and four rows: x = 640
            // and y = 270, so tiles are 270, TOPX = (1920 - 810) / 2 = 555 and TOPY = 0.
            int x = width / NUMCOLS;
            int y = height / NUMROWS;
            if (x < y) {
                WIDTHTILE = x;
                HEIGHTTILE = x;
                TOPX = (width - (WIDTHTILE * NUMCOLS)) / 2;
                TOPY = (height - (HEIGHTTILE * NUMROWS)) / 2;

            } else {
                WIDTHTILE = y;
                HEIGHTTILE = y;
                TOPX = (width - (WIDTHTILE * NUMCOLS)) / 2;
                TOPY = (height - (HEIGHTTILE * NUMROWS)) / 2;
            }

            boundaries = new Boundary[NUMBOUNDARIES];
            for (int i = 0; i < NUMBOUNDARIES; i++) {
                boundaries[i] = new Boundary();
            }

            images = new Image[NUMIMAGES];
            // Only sets 0, 1 and 2 load images; any other value leaves every images entry null,
            // while loadtileskit and loadbackground treat such a set as set 2.
            switch (set) {
                case 0:
                    loadImage(res, 0, R.drawable.img00);
                    loadImage(res, 1, R.drawable.img01);
                    loadImage(res, 2, R.drawable.img02);
                    loadImage(res, 3, R.drawable.img03);
                    break;
                case 1:
                    loadImage(res, 0, R.drawable.img10);
                    loadImage(res, 1, R.drawable.img11);
                    loadImage(res, 2, R.drawable.img12);
                    loadImage(res, 3, R.drawable.img13);
                    break;
                case 2:
                    loadImage(res, 0, R.drawable.img20);
                    loadImage(res, 1, R.drawable.img21);
                    loadImage(res, 2, R.drawable.img22);
                    loadImage(res, 3, R.drawable.img23);
                    break;
            }

            sides = new Side[NUMSIDES];
            buildSide(0, 0);
            buildSide(2, 1);
            buildSide(4, 2);
            buildSide(6, 3);

            tiles = new Tile[NUMTILES];

            //board2x2 e 3x2
            if (NUMCOLS == 2) {

                // Same side and corner layout as buildchallengetiles, so both modes share one tile
                // arrangement.
                buildTile(0, 1, 3, 1, 4, true);
                buildTile(1, 0, 7, 7, 2, true);
                buildTile(2, 0, 5, 4, 3, NUMROWS != 3);
                buildTile(3, 6, 0, 3, 4, NUMROWS != 3);
                if (NUMROWS == 3) {
                    buildTile(4, 5, 6, 1, 2, true);
                    buildTile(5, 2, 6, 5, 7, true);
                }

            } else {
                //COLS==3

                buildTile(0, 1, 3, 1, 4, true);
                buildTile(1, 0, 7, 7, 2, false);
                buildTile(2, 6, 4, 3, 6, true);
                buildTile(3, 0, 5, 4, 3, false);
                buildTile(4, 6, 0, 3, 4, false);
                buildTile(5, 2, 0, 5, 1, false);
                buildTile(6, 5, 6, 1, 2, NUMROWS != 4 ? true : false);
                buildTile(7, 2, 6, 5, 7, false);
                buildTile(8, 4, 0, 2, 7, NUMROWS != 4 ? true : false);
                if (NUMROWS == 4) {
                    buildTile(9, 0, 7, 3, 5, true);
                    buildTile(10, 4, 1, 2, 6, false);
                    buildTile(11, 3, 7, 5, 0, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("GameManager", "buildtiles");
            Countly.sharedInstance().recordEvent("Exception", segmentation, 1);
            System.gc();
        } catch (java.lang.Error er) {
            er.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("GameManager", "buildtiles");
            Countly.sharedInstance().recordEvent("Error", segmentation, 1);
            System.gc();
        }
    }

    /**
     * Paints one tile: for each edge it draws the half-image of that edge's side so the picture's
     * cut midline lies along that edge, then adds the outline and records the four side ids. Two
     * neighbours whose touching sides are the two halves of one image therefore show that picture
     * whole across their shared edge.
     */
    private static void buildTile(int tileId, int topSideId, int rightSideId, int bottomSideId, int leftSideId, boolean iscorner) {

        try {
            // The subclass follows the current grid: two by two, three rows by two, three by
            // three, and anything else becomes Tile4x3.
            if (NUMROWS == 2 && NUMCOLS == 2) {
                tiles[tileId] = new Tile2x2();
            } else if (NUMROWS == 3 && NUMCOLS == 2) {
                tiles[tileId] = new Tile3x2();
            } else if (NUMROWS == 3 && NUMCOLS == 3) {
                tiles[tileId] = new Tile3x3();
            } else {
                tiles[tileId] = new Tile4x3();
            }

            tiles[tileId].setId(tileId);
            tiles[tileId].setIscorner(iscorner);
            // Each tile gets its own square bitmap of one tile's size.
            tiles[tileId].setBmp(Bitmap.createBitmap(WIDTHTILE, HEIGHTTILE, Bitmap.Config.ARGB_8888));
            Canvas canvas = new Canvas(tiles[tileId].getBmp());

            //TOP
            Side s0 = sides[topSideId];
            // Top edge: a section 0 half is turned 180 degrees about the centre and a section 1
            // half is drawn as it is, so in both cases the picture's midline ends up on the tile's
            // top edge.
            if (s0.section == 0) {
                //rotate 180
                canvas.save();
                canvas.rotate(180, WIDTHTILE / 2, HEIGHTTILE / 2);
                canvas.drawBitmap(images[s0.imageId].bitmapTop, 0, HEIGHTTILE / 2, null);
                canvas.restore();
            } else {
                canvas.drawBitmap(images[s0.imageId].bitmapBottom, 0, 0, null);
            }

            //RIGHT
            Side s1 = sides[rightSideId];
            // Right edge: turning the section 0 half by -90 and the section 1 half by +90 about
            // the centre (positive is clockwise on an Android canvas) moves each midline onto the
            // right edge; this lines up only because the tile is square.
            if (s1.section == 0) {
                //rotate-90
                canvas.save();
                canvas.rotate(-90, WIDTHTILE / 2, HEIGHTTILE / 2);
                canvas.drawBitmap(images[s1.imageId].bitmapTop, 0, HEIGHTTILE / 2, null);
                canvas.restore();
            } else {
                //rotate+90
                canvas.save();
                canvas.rotate(90, WIDTHTILE / 2, HEIGHTTILE / 2);
                canvas.drawBitmap(images[s1.imageId].bitmapBottom, 0, 0, null);
                canvas.restore();
            }

            //BOTTOM
            Side s2 = sides[bottomSideId];
            // Bottom edge: section 0 is drawn upright in the lower half with its midline on the
            // bottom edge, while section 1 needs the 180-degree turn.
            if (s2.section == 0) {
                canvas.drawBitmap(images[s2.imageId].bitmapTop, 0, HEIGHTTILE / 2, null);
            } else {
                //rotate 180
                canvas.save();
                canvas.rotate(180, WIDTHTILE / 2, HEIGHTTILE / 2);
                canvas.drawBitmap(images[s2.imageId].bitmapBottom, 0, 0, null);
                canvas.restore();
            }

            //LEFT
            Side s3 = sides[leftSideId];
            // The left edge mirrors the right: +90 for section 0 and -90 for section 1. Each half
            // covers half the tile, so where halves overlap the later edge in the order top,
            // right, bottom, left paints over the earlier.
            if (s3.section == 0) {
                //rotate+90
                canvas.save();
                canvas.rotate(90, WIDTHTILE / 2, HEIGHTTILE / 2);
                canvas.drawBitmap(images[s3.imageId].bitmapTop, 0, HEIGHTTILE / 2, null);
                canvas.restore();
            } else {
                //rotate-90
                canvas.save();
                canvas.rotate(-90, WIDTHTILE / 2, HEIGHTTILE / 2);
                canvas.drawBitmap(images[s3.imageId].bitmapBottom, 0, 0, null);
                canvas.restore();
            }

            // The outline is drawn last, ending one pixel short on the right and bottom so it
            // stays inside the bitmap.
            canvas.drawRect(0, 0, WIDTHTILE - 1, HEIGHTTILE - 1, paintborder);

            //impostazione bordi delle sides
            int[] sideIds = {topSideId, rightSideId, bottomSideId, leftSideId};
            // Side ids are stored in the same top, right, bottom, left order as the arguments.
            tiles[tileId].setSideIds(sideIds);

        } catch (Exception e) {
            // A null side or image, for example after a failed loadImage, ends up here, leaving
            // this tile with its bitmap but without side ids.
            e.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("GameManager", "buildTile");
            Countly.sharedInstance().recordEvent("Exception", segmentation, 1);
            System.gc();
        } catch (java.lang.Error er) {
            er.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("GameManager", "buildTile");
            Countly.sharedInstance().recordEvent("Error", segmentation, 1);
            System.gc();
        }
    }

    /**
     * Creates the two halves of one image at startingSideId and the id after it: section 0 is the
     * half drawn from bitmapTop, section 1 the half drawn from bitmapBottom. Example: buildSide(4,
     * 2) makes sides 4 and 5 for image 2.
     */
    private static void buildSide(int startingSideId, int imageId) {
        sides[startingSideId] = new Side();
        sides[startingSideId].id = startingSideId;
        sides[startingSideId].section = 0;
        sides[startingSideId].imageId = imageId;
        sides[startingSideId + 1] = new Side();
        sides[startingSideId + 1].id = startingSideId + 1;
        sides[startingSideId + 1].section = 1;
        sides[startingSideId + 1].imageId = imageId;
    }

    /**
     * Decodes a picture, scales it to one tile and splits it into bitmapTop and bitmapBottom, each
     * a full tile wide and half a tile high, stored in images[idx].
     */
    private static void loadImage(Resources res, int idx, int resimage) {

        try {
            Bitmap image;
            Canvas canvas;
            Path slice;
            Bitmap sourceBitmap;
            Canvas canvas2;
            Path slice2;

            images[idx] = new Image();
            images[idx].id = idx;
            image = BitmapFactory.decodeResource(res, resimage, null);

            //bitmapTop
            images[idx].bitmapTop = Bitmap.createBitmap(WIDTHTILE, HEIGHTTILE / 2, Bitmap.Config.ARGB_8888);
            // The clip path covers the whole half-height bitmap, so drawing the full-height scaled
            // picture at 0,0 keeps only its upper half.
            canvas = new Canvas(images[idx].bitmapTop);
            slice = new Path();
            slice.moveTo(0, HEIGHTTILE / 2);
            slice.lineTo(WIDTHTILE, HEIGHTTILE / 2);
            slice.lineTo(WIDTHTILE, 0);
            slice.lineTo(0, 0);
            slice.close();
            canvas.clipPath(slice);
            // Scaled once and reused for both halves.
            sourceBitmap = Bitmap.createScaledBitmap(image, WIDTHTILE, HEIGHTTILE, false);
            canvas.drawBitmap(sourceBitmap, 0, 0, null);

            //bitmapBottom
            images[idx].bitmapBottom = Bitmap.createBitmap(WIDTHTILE, HEIGHTTILE / 2, Bitmap.Config.ARGB_8888);
            canvas2 = new Canvas(images[idx].bitmapBottom);
            slice2 = new Path();
            slice2.moveTo(0, 0);
            slice2.lineTo(WIDTHTILE, 0);
            slice2.lineTo(WIDTHTILE, HEIGHTTILE / 2);
            slice2.lineTo(0, HEIGHTTILE / 2);
            slice2.close();
            canvas2.clipPath(slice2);
            // Shifting up by half a tile puts the picture's lower half into this bitmap. Example:
            // a 540 tile gives halves of 540 by 270, and rows 270 to 539 of the picture land on
            // rows 0 to 269.
            canvas2.drawBitmap(sourceBitmap, 0, -HEIGHTTILE / 2, null);
            // Only the original decode is recycled; the scaled copy is released by clearing its
            // reference.
            image.recycle();
            image = null;
            canvas = null;
            slice = null;
            sourceBitmap = null;
            canvas2 = null;
            slice2 = null;

        } catch (Exception e) {
            e.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("GameManager", "loadImage");
            Countly.sharedInstance().recordEvent("Exception", segmentation, 1);
            System.gc();
        } catch (java.lang.Error er) {
            er.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("GameManager", "loadImage");
            Countly.sharedInstance().recordEvent("Error", segmentation, 1);
            System.gc();
        }
    }

    /**
     * Counts internal edges whose two meeting sides are opposite halves of the same image, using
     * the side pairs the boundaries hold at the time of the call. Example: sides 2 and 3, image 1
     * with sections 0 and 1, count; 2 with 2 or 2 with 4 do not.
     */
    public static int getTotApiOk() {
        int apiok = 0;
        for (int i = 0; i < NUMBOUNDARIES; i++) {
            if ((sides[boundaries[i].sideId1].imageId == sides[boundaries[i].sideId2].imageId) &&
                    (sides[boundaries[i].sideId1].section != sides[boundaries[i].sideId2].section)) {
                apiok++;
            }
        }
        return apiok;
    }

    /**
     * Runs the same match test as getTotApiOk on every boundary, calling entra on the Ape of a
     * matched edge and esci otherwise, and returns true only if every edge matches.
     */
    public static boolean checkWin() {
        boolean win = true;
        for (int i = 0; i < NUMBOUNDARIES; i++) {
            if ((sides[boundaries[i].sideId1].imageId == sides[boundaries[i].sideId2].imageId) &&
                    (sides[boundaries[i].sideId1].section != sides[boundaries[i].sideId2].section)) {
                //ape al sicuro
                api.get(i).entra();
            } else {
                // The loop does not stop at the first mismatch, so every Ape is updated on each
                // call; api must hold at least NUMBOUNDARIES entries, which loadapi for the same
                // board provides.
                api.get(i).esci();
                win = false;
            }
        }
        return win;
    }

    /**
     * Starts both counts at the tile total and subtracts one for each tile out of place or turned.
     * Example: six tiles, two not at their own index and three with nonzero rotation, give 4 and
     * 3.
     */
    public static void computeDistanceToWin() {
        numofokpositions = NUMTILES;
        numofokrotations = NUMTILES;
        for (int i = 0; i < NUMTILES; i++) {
            if (tiles[i].getPosition() != i) {
                numofokpositions--;
            }
            if (tiles[i].getRotation() != 0) {
                numofokrotations--;
            }
        }
    }
}
