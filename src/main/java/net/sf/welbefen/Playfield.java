package net.sf.welbefen;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Swing component that holds the whole game: level loading, hiscore file, key handling, move
 * animation and painting. The three Swing timers and the key events all run on the event thread,
 * so the state fields are never touched concurrently.
 */
public class Playfield extends JComponent 
    implements KeyListener, ActionListener {

	static final long serialVersionUID = 123456123L;
    	
	// screen coordinates of top left game field corner
	protected static final int P_DX = -128;
	/**
	 * Cell (x,y) is drawn at (P_DX + 32*(x+y), P_DY + 16*(y-x)), so cell (0,0) lands at (-128,
	 * 275) and cell (16,0) at (384, 19).
	 */
	protected static final int P_DY = 275;

	// field cell value:
	// FLAG (lower nibble 0x0 till 0xf)
	//   * 0x1 till 0x9: numbers ONE till NINE
	//   * 0xa till 0xd: arrows, 0xe: ice, 0xf: teleport
	// TILE TYPE (bits 0x70)
	//   * 0x00, 0x10, 0x20: tile can be stepped on one, two or three times
	//     (type steps are F_DELTA_TYPE)
	//   * 0x30: static tile
	//   * 0x40: empty
	protected static final byte F_DELTA_TYPE = 16;
	/**
	 * Loops that step type from 0 to F_LAST_TYPE by F_DELTA_TYPE visit 0, 16, 32 and 48: the three
	 * wearable tile types and the static one.
	 */
	protected static final byte F_LAST_TYPE = 48;
	protected static final byte F_ONE = 0;
	protected static final byte F_TWO = 16;
	protected static final byte F_THREE = 32;
	protected static final byte F_STATIC = 48;
	protected static final byte F_EMPTY = 64;
	
	// FIGURE VALUE TYPES (indicated by lower nibble)
	protected static final byte F_NUMBER = 0x0;
	protected static final byte F_DIR_INVERS = 0x1;
	protected static final byte F_DIR_UP = 0xa;
	protected static final byte F_DIR_DOWN = 0xb;
	protected static final byte F_DIR_LEFT = 0xc;
	protected static final byte F_DIR_RIGHT = 0xd;
	protected static final byte F_ICE = 0xe;
	protected static final byte F_TELEPORT = 0xf;
	
	protected static final byte F_FLAG_MASK = 0xf;
	protected static final byte F_TYPE_MASK = 0x70;
	
	// field size and field frame size
	protected static final int F_SIZE_X = 17;
	protected static final int F_SIZE_Y = 17;
	protected static final int F_SIZE_CLIP1 = 4;
	protected static final int F_SIZE_CLIP2 = 5;
	
	// max number of teleports and teleport tile type
	protected static final int MAX_TELEPORTS = 5;
	protected static final int T_UP = 0;
	protected static final int T_DOWN = 1;
	
	protected int nrTeleports;
	
	// constants
	protected static final long NO_HISCORE = -1;
	protected static final String LEVEL_FILENAME = "default.level";
	protected static final String HISCORE_SUFFIX = ".hiscore";
	protected static final int NR_NORMAL = 0;
	protected static final int NR_HILIGHT = 1;
	protected static final int MAX_NUM_LEVELS = 99;

	protected int levelNr;
	// number of levels
	protected int nrLevels;
	
	// actual level to be shown
	protected int showLevelNr;
	
	// start position of figure
	protected int startX;
	protected int startY;
	
	
    // a teleport is pair of two elements, one represents
    // the beginning of a teleport, one the target
    protected class Teleport {
        public int fromX;
        public int fromY;
        public int toX;
        public int toY;
    }
    
    // a level contains a playing field and information about
    // nr of teleports and teleports
    protected class Level {
    	public int startX;
    	public int startY;
    	public byte[][] field = new byte[F_SIZE_Y][F_SIZE_X];
    	public Teleport[] teleport = new Teleport[MAX_TELEPORTS];
    	public int nrTeleports;
    	
    	/**
    	 * All MAX_TELEPORTS entries are created up front, so the loader can fill any index up to 4
    	 * without allocating.
    	 */
    	Level() {
    		for(int i = 0; i < MAX_TELEPORTS; i++) {
    			teleport[i] = new Teleport();
        	}
    	}
    }
    
    // number occurrence count, index 1-9 holds the
    // remaining count of each number.
    protected int[] numberCount = new int[10];
    
    // level data
    protected Level[] level;
    
    // highscore data
    protected long[] hiscore;
    
    // teleport data
    protected Teleport teleport[][];
    
    // variables
    protected boolean isKeyReleased;
    protected boolean gameStoped;
    protected boolean gameOverFlag;
    protected boolean falling;
    protected boolean waitForAnyInput;
    protected boolean waitForInput;
    protected int lastMove;
    protected boolean waitForTeleport;
    protected boolean levelSelectMode;
    protected boolean helpShowMode;
    protected int levelSelect;
    protected byte[][] actualField = new byte[F_SIZE_Y][F_SIZE_X];
    protected boolean[] showTeleport = new boolean[MAX_TELEPORTS];
    protected int posX;
    protected int posY;
    protected int newX;
    protected int newY;
    protected int nextNr;
    protected int cellsLeft;
    protected int fallingPosX;
    protected int fallingPosY;
    protected int textPosX;
    protected int textPosY;
    
    protected static final int fallingIncY = 16;
    protected static final int textIncY = 10;
    protected int step = 0;
    protected boolean impossible_move = false;
    
    // graphic variables
    protected BufferedImage bImg[] = new BufferedImage[65];
    // index is tile type (0, 16, 32, 48) + flag:
    // type + 0       ... plain tile
    // type + 1 .. 9  ... number 1..9
    // type + 10 .. 13 ... arrow up, down, left, right
    // type + 14      ... ice
    // type + 15      ... teleport
    // 64             ... empty
	protected BufferedImage imgGameOver;
	protected BufferedImage imgLevelSolved;
	protected BufferedImage imgGameEnded;
	protected BufferedImage imgBackground;
	protected BufferedImage imgLevelSelection;
	protected BufferedImage imgHelp;
	protected BufferedImage imgLevelSolvedMark;
	protected BufferedImage imgPlate;
	protected BufferedImage imgCursorLayout;
	protected BufferedImage tImg[][] = new BufferedImage[2][MAX_TELEPORTS];
	protected BufferedImage shoeImg[][] = new BufferedImage[4][4];
	protected BufferedImage numberImg[][] = new BufferedImage[10][2]; // 9 numbers, 2 types: normal or highlighted
    
    // count of elapsed seconds
    protected long lastTime;
    // timer to count the elapsed seconds
    protected Timer timer;
    // timer to animate the end of the game
    protected Timer endGameTimer;
    // timer to move the figure on the screen
    protected Timer moveTimer;
    // timer to show warning, if tried an impossible move
    protected Timer impossibleMoveTimer;
    protected long startTime;
    protected long delayTime;
    
    // AudioClips
    protected AudioClip sfxStep1, sfxStep2;
    protected AudioClip sfxWarning;
    protected AudioClip sfxLevelSolved;
    protected AudioClip sfxGameOver;
    protected AudioClip sfxTeleport;
    
    // creates new game field
    public Playfield() {
        // Order matters here. resetLevel draws into the composite tile images and starts and stops
        // the timers, so images, timers and levels must all exist before it runs.
        loadImages();
        loadSounds();
        addKeyListener(this);
        isKeyReleased = true;
        // timer counts 1 second before actvivateing
        // the actionPerformed function so a repaint
        // of at least on second will occur
        timer = new Timer(1000, this);
        
        // timer after 30 ms will end the game showing
        // gameOverImage or levelSolvedImage by falling
        // them down to middle
        endGameTimer = new Timer(30, this);
        
        // timer to show player movement from one
        // tile to other tile
        moveTimer = new Timer(90, this);
        
        // timer to prevent showing impossible 
        // movements too long
        impossibleMoveTimer = new Timer(500, this);
        
        // hiscore entries
        hiscore = new long[MAX_NUM_LEVELS];
        
        // allocate memory for levels
        level = new Level[MAX_NUM_LEVELS];
        for(int i = 0; i < MAX_NUM_LEVELS; i++) {
        	level[i] = new Level();
        	hiscore[i] = NO_HISCORE;
        }
        loadLevels();

        // Starts at the first level that has no hiscore yet. If every loaded level is solved, it
        // falls back to level 0.
        levelNr = 0;
        
        // find first unsolved level
        while(
        		(levelNr < nrLevels) &&
        		(hiscore[levelNr] != NO_HISCORE)
        ) {levelNr++;}
        if(levelNr >= nrLevels) levelNr = 0;
        
        // set start field and variables
        resetLevel();

        // reset positions of falling figure and end picture
        fallingPosY = 0;
        fallingPosX = 0;
        textPosY = 0;
        textPosX = 0;
    }
    
	public void init() {
		// don't need an init()
    }

	// load levels
    protected void loadLevels() {
		loadLevels(LEVEL_FILENAME);
    }

    
    // load Levels from file
    protected void loadLevels(String fileName) {
    	int i = 0;
    	int y = 0;
    	int x = 0;
    	int nr;

        File f = new File(fileName);
        try (RandomAccessFile raFile = new RandomAccessFile(f,"r")) {
	        long fileLength = raFile.length();
	        levelNr = 0;
            nrLevels = 0;
            boolean eofReached = false;
            
            // read data per level
            for(i = 0; i < MAX_NUM_LEVELS; i++) {
            	// find string "Level" in file
            	// readLine discard the CR/LR but
            	// offset will be after CR/LR 
            	String s;
            	String subStr;
            	do {
	            	s = raFile.readLine();
	            	// check for reaching of end of file
	            	eofReached = ((fileLength - raFile.getFilePointer()) <= 0);
	            	if( (s != null) && (s.length() >= 5) ) 
	            		subStr = s.substring(0, 5);
	            	else
	            		subStr = null;
            	} while( (! "Level".equals(subStr)) && (!eofReached) );
            	// The values follow the header line directly. Each one is two hex digits plus one
            	// separator byte (see readHexByte).
            	if(!eofReached) {
	            	// offset to start position for figure
                	level[i].startX = readHexByte(raFile);
	                level[i].startY = readHexByte(raFile);
	
	                // now read in figures
	                for(y = 0; y < F_SIZE_Y; y++) {
	                    for(x = 0; x < F_SIZE_X; x++) {
	                        level[i].field[y][x] = (byte) readHexByte(raFile);
	                    }
	                }
	                
	                // read teleport count and teleport data
	                nr = readHexByte(raFile);
	                level[i].nrTeleports = nr;
	                // Teleports are stored from the highest index down. The first teleport in the
	                // file ends up at index nrTeleports-1. A count above MAX_TELEPORTS throws,
	                // which ends loading and keeps only the earlier levels.
	                while(nr > 0) {
	                	nr--;
	                	level[i].teleport[nr].fromX = readHexByte(raFile);
	                	level[i].teleport[nr].fromY = readHexByte(raFile);
	                	// x and y are reused here, and the target tile's flag is replaced by
	                	// F_TELEPORT while its type bits are kept. For example, 0x13 becomes 0x1f.
	                	level[i].teleport[nr].toX = x = readHexByte(raFile);
	                	level[i].teleport[nr].toY = y = readHexByte(raFile);
	                	// set field flag for target tile
	                	level[i].field[y][x] &= F_TYPE_MASK;
	                	level[i].field[y][x] |= F_TELEPORT;
	                }
	                // Counted only after a level has been read completely. An exception part-way
	                // through leaves nrLevels at the last complete level.
	                nrLevels = i + 1;
            	}
            	
            	if(eofReached)
            		break;
            }

	    } catch (Exception e) {
	        e.printStackTrace();
	        System.out.print(
	        		"Error reading level-file in level: "
	        		+ (i+1) + "\n"
	        );
	    	System.out.print(
	    			"      remaining levels are not loaded\n"
	    	);
	    }
        
        // Without at least one level the game cannot run, so the process exits.
        if(nrLevels == 0) {
    		System.err.print(
    			"Level-File corrupted: no level loaded:\n"
    			+ i + "," 
    			+ y + "\n"
    		);
    		System.exit(-1);
            }
        
        // open hiscore file
        fileName += HISCORE_SUFFIX;
        f = new File(fileName);
        // Hiscores are raw 8-byte longs, one per loaded level, in level order. A missing file
        // throws and is ignored, and all entries stay NO_HISCORE. A short file throws
        // EOFException, and the entries from that point on keep NO_HISCORE.
        try (RandomAccessFile raFile = new RandomAccessFile(f,"r")) {

			// read in hiscore if file is readable
            if(f.canRead()) {
	            for(i = 0; i < nrLevels; i++) {
	            	hiscore[i] = raFile.readLong();
	            }
	        }

	    } catch (Exception e) {}
    }
    
    // write hiscore
    protected boolean writeHiscore() {
    	return writeHiscore(LEVEL_FILENAME + HISCORE_SUFFIX);
    }
    
    // write hiscore
    protected boolean writeHiscore(String fileName) {
    	boolean ok = true;

        File f = new File(fileName);
        // Mode "rw" creates the file if needed and writes from offset 0. An existing longer
        // file keeps its trailing bytes.
        try (RandomAccessFile raFile = new RandomAccessFile(f,"rw")) {

			// write hiscore if file is writable
            ok = f.canWrite();
            if(ok) {
	            for(int i = 0; i < nrLevels; i++) {
	            	raFile.writeLong(hiscore[i]);
	            }
	        }

	    } catch (Exception e) {
	    	ok = false;
	    }
    	
    	return ok;
    }


    
    // get hex number as two ASCII characters
    private int readHexByte(RandomAccessFile f) throws Exception {
    	// Reads exactly two ASCII hex digits and then skips one separator byte. For example, "1f "
    	// gives 31. The caller casts field values to byte, so digits "40" give F_EMPTY.
    	byte hexString[] = new byte[2];
    	f.read(hexString);
    	// skip seperator
    	f.skipBytes(1);
        return Integer.parseInt( new String(hexString) , 16 );
    }
    

    // (re)build a field
    protected void resetField() {
    	// After the last level is solved, levelNr is one past the end. It is clamped here, so the
    	// last level is replayed.
    	int nr;
    	
    	// check for levelnr
    	if (levelNr >= nrLevels) levelNr = nrLevels - 1;
    	
        // reset startX/Y from level
        startX = level[levelNr].startX;
        startY = level[levelNr].startY;

    	// copy level data into actual data
    	cellsLeft = 0;

    	// reset numberCount 
        for(nr = 1; nr <= 9; nr++) {numberCount[nr] = 0;}
        for(int y = 0; y < F_SIZE_Y; y++) {
        	// copy content of the level row
        	System.arraycopy(level[levelNr].field[y], 0, actualField[y], 0, F_SIZE_X);
            for(int x = 0; x < F_SIZE_X; x++) {
                int type = actualField[y][x] & F_TYPE_MASK;
                // NR_NORMAL is 0, so nr is just the flag. Flags 1 to 9 count as numbers on any
                // tile type, static included.
                nr = (actualField[y][x] & F_FLAG_MASK) - NR_NORMAL;
                if( (nr >= 1) && (nr <= 9) ) numberCount[nr]++;
                // Only wearable tiles (types 0, 16, 32) count toward cellsLeft. Static and empty
                // cells never need to be cleared.
                if( 
                		(type == F_ONE) || 
                		(type == F_TWO) ||
                		(type == F_THREE)
                	) {
                	cellsLeft++;
                }
            }
        }
        
        // set starting position
        posX = startX;
        posY = startY;
        
        // the first number which must be entered
        // is defined to be 1.
        nextNr = 1;
    }

    // set the game field to a new level
    protected void resetLevel() {
    	resetField();
        
        // reset time count for new level
        startTime = System.currentTimeMillis();
        lastTime = startTime;
        timer.start();
        endGameTimer.stop();
        moveTimer.stop();
        step = 0;
        lastMove = 0;
        waitForTeleport = false;
        
        gameStoped = false;
        falling = false;
        waitForAnyInput = false;
        levelSelectMode = false;
        helpShowMode = false;
        step = 0;
        waitForInput = true;
        gameOverFlag = false;
        showLevelNr = levelNr;
        
        // set teleports images as visible
        for(int i=0; i < MAX_TELEPORTS; i++) {
        	showTeleport[i] = false;
        }
        for(int i=0; i < level[levelNr].nrTeleports; i++) {
        	showTeleport[i] = true;
        }
        
     // reset maps for showing highlighted numbers
        for(int i = 2; i <= 9; i++) {
            // Numbers 2 to 9 are set back to their normal look, because updateNextNr highlights
            // them in the shared composite images during play. Number 1 is skipped: it keeps the
            // highlight from loadImages, since every level starts with nextNr = 1.
            for(int type = 0; type <= F_LAST_TYPE; type+=F_DELTA_TYPE) {
            	Graphics g = bImg[type + NR_NORMAL + i].getGraphics();
            	g.drawImage(bImg[type], 0, 0, this);
            	g.drawImage(numberImg[i][NR_NORMAL], 0, 0, this);
            }
        }
    }
    
    // load images
    protected void loadImages() {
    	
    	// empty
    	bImg[F_EMPTY] = null;
    	
    	try {
    		// load static icons
        	bImg[F_STATIC] = ImageIO.read(new File("gfx", "tile-static.gif"));
        	bImg[F_ONE] = ImageIO.read(new File("gfx", "tile-one.gif"));
        	bImg[F_TWO] = ImageIO.read(new File("gfx", "tile-two.gif"));
        	bImg[F_THREE] = ImageIO.read(new File("gfx", "tile-three.gif"));
        	
        	// load footprints and player avatar
        	for (int i = 0; i < 4; i++) {
        		shoeImg[0][i] = ImageIO.read(new File("gfx", "figure-up_" + Integer.toString(i) + ".png"));
        		shoeImg[1][i] = ImageIO.read(new File("gfx", "figure-down_" + Integer.toString(i) + ".png"));
        		shoeImg[2][i] = ImageIO.read(new File("gfx", "figure-left_" + Integer.toString(i) + ".png"));
        		shoeImg[3][i] = ImageIO.read(new File("gfx", "figure-right_" + Integer.toString(i) + ".png"));	
        	}
        	
    		imgGameOver = ImageIO.read(new File("gfx", "game_over.gif"));
    		imgLevelSolved = ImageIO.read(new File("gfx", "level_solved.gif"));
    		imgGameEnded = null;

    		// background image
    		imgBackground = ImageIO.read(new File("gfx", "background.gif"));

    		// level selection background image
    		imgLevelSelection = ImageIO.read(new File("gfx", "level-selection.gif"));
    		
    		// levels solved mark
    		imgLevelSolvedMark = ImageIO.read(new File("gfx", "level-solved-mark.gif"));
    		
    		// load help screen background image
    		imgHelp = ImageIO.read(new File("gfx", "instructions.gif"));
    		
    		// load plate design
    		imgPlate = ImageIO.read(new File("gfx", "plate.gif"));
    		
            // load cursor layout
            imgCursorLayout = ImageIO.read(new File("gfx", "cursor_layout.gif"));
            
            // prepare composite tile images for every tile type
            for(int i = 1; i <= 15; i++) {
                for(int type = 0; type <= F_LAST_TYPE; type+=F_DELTA_TYPE) {
                	// Builds composites for every tile type and flag 1 to 15, each starting from
                	// the plain tile of that type. The index is type + flag, so 0x2b (three-step
                	// tile, arrow down) uses bImg[43].
                	bImg[type + i] = new BufferedImage(64, 32, BufferedImage.TYPE_4BYTE_ABGR_PRE);
                	bImg[type + i].getGraphics().drawImage (bImg[type], 0, 0, this);
                }
            }
            
            // load "icy" tile-backgrounds
            bImg[F_STATIC + F_ICE] = ImageIO.read(new File("gfx", "ice-static.gif"));
            // The ice entries replace the composites built above with dedicated images. Index 62
            // is the static ice tile.
            bImg[F_ICE] = ImageIO.read(new File("gfx", "ice-one.gif"));
            bImg[F_TWO + F_ICE] = ImageIO.read(new File("gfx", "ice-two.gif"));
            bImg[F_THREE + F_ICE] = ImageIO.read(new File("gfx", "ice-three.gif"));
            
            // load number tiles (in normal and highlighted version)
            for(int i = 1; i <= 9; i++) {
            	numberImg[i][NR_NORMAL] = ImageIO.read(new File("gfx", Integer.toString(i) + ".png"));
				numberImg[i][NR_HILIGHT] = ImageIO.read(new File("gfx", Integer.toString(i) + "-hilight.png"));
				for(int type = 0; type <= F_LAST_TYPE; type+=F_DELTA_TYPE) {
					Graphics g = bImg[type + NR_NORMAL + i].getGraphics();
					
					g.drawImage(numberImg[i][NR_NORMAL], 0, 0, this);
				}
			}

            // add highlighted number one tile to all tile
            // base images
            for(int type = 0; type <= F_LAST_TYPE; type+=F_DELTA_TYPE) {
                // Number 1 is drawn highlighted from the start, because it is always the first
                // number to step on.
                Graphics g = bImg[type + NR_NORMAL + 1].getGraphics();
                g.drawImage(bImg[type], 0, 0, this);
                g.drawImage(numberImg[1][NR_HILIGHT], 0, 0, this);
            }
            
            // load teleport
            BufferedImage tempImg = ImageIO.read(new File("gfx", "teleport.gif"));
            for(int type = 0; type <= F_LAST_TYPE; type+=F_DELTA_TYPE) {
            	Graphics g = bImg[type + F_TELEPORT].getGraphics();
            	g.drawImage(tempImg, 0, 0, this);
            }
            
            // load teleports
            for (int i = 0; i < MAX_TELEPORTS; i++) {
            	// tImg[0] holds the teleport start markers and tImg[1] the target markers, one
            	// image per teleport index 0 to 4.
            	tImg[0][i] = ImageIO.read(new File("gfx", "teleport-up_" + Integer.toString(i +1) + ".png"));
            	tImg[1][i] = ImageIO.read(new File("gfx", "teleport-down_" + Integer.toString(i + 1) + ".png"));
            }
            
            // load arrow tiles (right)
            tempImg = ImageIO.read(new File("gfx", "arrow-right.gif"));
            for(int type = 0; type <= F_LAST_TYPE; type+=F_DELTA_TYPE) {
            	Graphics g = bImg[type + F_DIR_RIGHT].getGraphics();
            	g.drawImage(tempImg, 0, 0, this);
            }
            // load arrow tiles (up)
            tempImg = ImageIO.read(new File("gfx", "arrow-up.gif"));
            for(int type = 0; type <= F_LAST_TYPE; type+=F_DELTA_TYPE) {
            	Graphics g = bImg[type + F_DIR_UP].getGraphics();
            	g.drawImage(tempImg, 0, 0, this);
            }
            // load arrow tiles (down)
            tempImg = ImageIO.read(new File("gfx", "arrow-down.gif"));
            for(int type = 0; type <= F_LAST_TYPE; type+=F_DELTA_TYPE) {
            	Graphics g = bImg[type + F_DIR_DOWN].getGraphics();
            	g.drawImage(tempImg, 0, 0, this);
            }
            // load arrow tiles (left)
            tempImg = ImageIO.read(new File("gfx", "arrow-left.gif"));
            for(int type = 0; type <= F_LAST_TYPE; type+=F_DELTA_TYPE) {
            	Graphics g = bImg[type + F_DIR_LEFT].getGraphics();
            	g.drawImage(tempImg, 0, 0, this);
            }
            
    	} catch (IOException e) {
    		e.printStackTrace();
            System.exit(-1);
    	} 
    }
    
    // load sounds
    protected void loadSounds() {
    	File stepFile = new File("sfx", "step.wav");
    	File levelSolvedFile = new File("sfx", "level_solved.wav");
    	File gameOverFile = new File("sfx", "game_over.wav");
    	File teleportFile = new File("sfx", "teleport.wav");
    	File warningFile = new File("sfx", "warning.wav");
        try {
            sfxStep1 = Applet.newAudioClip(stepFile.toURL());
            sfxStep2 = Applet.newAudioClip(stepFile.toURL());
            sfxLevelSolved = Applet.newAudioClip(levelSolvedFile.toURL());
            sfxGameOver = Applet.newAudioClip(gameOverFile.toURL());
            sfxTeleport = Applet.newAudioClip(teleportFile.toURL());
            sfxWarning = Applet.newAudioClip(warningFile.toURL());
    	} catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
    	}
    }
    
    // Returns the elapsed seconds time
    protected long getSeconds() {
        // While the game is stopped, lastTime stays frozen, so the clock and the time used for the
        // hiscore stop at the end moment.
        if(!gameStoped)
            lastTime = System.currentTimeMillis();

        return ((lastTime - startTime) / 1000);
    }
    

	protected void paintUpperLeftCorner(Graphics g) {
		// draw lcd background
		g.drawImage(imgPlate, 0, 0, this);

        // print actual level number
		Font levelFont = new Font("Monospaced", Font.BOLD, 20);
       	g.setFont(levelFont);
       	String string = String.format("LEVEL %d", showLevelNr + 1);
       	g.setColor(Color.black);
       	g.drawString(string, 18, 27);
		g.setColor(Color.white);
       	g.drawString(string, 15, 25);
        
        // print actual time
        long sec = getSeconds();
        long min = sec / 60;
        sec = sec % 60;
       	string = String.format("Time  %02d:%02d", min, sec);
       	g.setColor(Color.black);
       	g.drawString(string, 23, 52);
		g.setColor(Color.white);
       	g.drawString(string, 20, 50);

        // print hiscore
        if(hiscore[showLevelNr] == NO_HISCORE)
        	string = String.format("Best  -");
        else
        	string = String.format("Best  %02d:%02d", hiscore[showLevelNr] / 60, hiscore[showLevelNr] % 60);
       	g.setColor(Color.black);
       	g.drawString(string, 23, 72);
		g.setColor(Color.white);
       	g.drawString(string, 20, 70);

		// print cells left
		string = String.format("Tiles %02d", cellsLeft);
       	g.setColor(Color.black);
       	g.drawString(string, 23, 95);
       	g.setColor(Color.white);
       	g.drawString(string, 20, 93);
	}
	
	protected void paintUpperRightCorner(Graphics g) {
		final int img_dx = getWidth() - imgCursorLayout.getWidth() - 10;
		final int img_dy = 20;
		
		String string = "Cursor Directions:";
       	
		g.setFont(new Font("Sans-serif", Font.PLAIN, 13));
		
       	g.setColor(Color.black);
       	g.drawString(string, img_dx + 2, 15 + 1);
		g.setColor(Color.white);
       	g.drawString(string, img_dx + 0, 15 + 0);
		
       	g.drawImage(imgCursorLayout, img_dx, img_dy, this);
	}
	
	protected void paintLowerLeftCorner(Graphics g) {
		String[] strings = { 
				"Cursor-Keys... Move Figure", 
				"F1 or H... Show Help", 
				"F2 or R... Reset Level",
				"F3 or L... Select Level"
		};
		// Places the last line's baseline 5 px above the bottom edge. With 4 lines and a height of
		// 600, dy = 600 - 48 - 5 = 547, and the last line sits at 595.
		final int dy = getHeight() - (strings.length - 1) * 16 - 5;
		
		g.setFont(new Font("Sans-serif", Font.PLAIN, 13));
		
		for(int i = 0; i < strings.length; i++) {
        	g.setColor(Color.black);
        	g.drawString(strings[i], 8, dy + 0 + 2 + i * 16);
        	g.setColor(Color.white);
        	g.drawString(strings[i], 7, dy + 0 + 0 + i * 16);
		}
	}
	
	protected void paintLowerRightCorner(Graphics g) {
	}

    // update draw area
    @Override
    public void paint(Graphics g) {
    	Graphics2D g2d = (Graphics2D)g;
    	
    	// set rendering hints
    	g2d.addRenderingHints(new RenderingHints(
                RenderingHints.KEY_TEXT_ANTIALIASING, 
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON
        ));
    	
    	// paint background tiles
    	int dx = imgBackground.getWidth();
    	int dy = imgBackground.getHeight();
    	for(int x = 0; x < getWidth(); x += dx) {
    		for(int y = 0; y < getHeight(); y += dy) {
    			g.drawImage(imgBackground, x, y, this);
    		}
    	}
        
    	// paint level selection screen
    	if(levelSelectMode) {
    		paintLevelSelection(g);
    		return;
    	}
    	
    	// paint help screen
    	if(helpShowMode) {
    		paintHelpScreen(g);
    		return;
    	}
    	
    	// paint corners
    	paintUpperLeftCorner(g);
    	paintUpperRightCorner(g);
    	paintLowerLeftCorner(g);
    	paintLowerRightCorner(g);
        
        // draw figure
    	
        if(posY < 0 && falling) {
            // A figure that fell off the row-0 side is drawn before any tile, so the whole field
            // covers it.
            if(lastMove >= F_DIR_UP && lastMove <= F_DIR_RIGHT)
                g.drawImage(shoeImg[lastMove - F_DIR_UP][0], fallingPosX, fallingPosY, this);
            else
                g.drawImage(shoeImg[0][0], fallingPosX, fallingPosY, this);
        }
        
        for (int y = 0; y < F_SIZE_Y; y++) {
        	for (int x = (F_SIZE_X - 1); x >= 0; x--) {
            	// Rows are painted from y = 0 downward, and within a row from high x to low x, so
            	// tiles nearer the bottom of the screen overlap those behind them. Cells with x+y
            	// below 4 or above 27 are never drawn.
            	if ((x+y >= 4) && (x+y <= 27)) {
            		int cell = actualField[y][x];

					// first paint the tile...
            		g.drawImage(bImg[cell], P_DX + 32 * (x + y), P_DY + 16 * (y - x), this);
            	}
            }

        	// paint player when on same line
            if(posY == y && falling) {
                // A falling figure is drawn right after its own row, so the rows painted later
                // overlap it.
                if(lastMove >= F_DIR_UP && lastMove <= F_DIR_RIGHT)
                    g.drawImage(shoeImg[lastMove - F_DIR_UP][0], fallingPosX, fallingPosY, this);
                else
                    g.drawImage(shoeImg[0][0], fallingPosX, fallingPosY, this);
                // if falling, paint the tile in front again
                // (over the player)

                int x = posX - 1;
                // Cell (posX-1, posY) sits 32 px left and 16 px lower on screen, in front of the
                // figure. It is painted once more so it covers the figure.
                if (x >= 0) {
                    int cell = actualField[y][x];

    				// ... second paint actual cell,
                	// (so it is on "front", over player)
                    g.drawImage(bImg[cell], P_DX + 32 * (x + y), P_DY + 16 * (y - x), this);
                }
            }
        }
        
        // A figure that left the field past the last row is drawn after all tiles, in front of
        // everything.
        if(posY == F_SIZE_Y && falling) {
            if(lastMove >= F_DIR_UP && lastMove <= F_DIR_RIGHT)
                g.drawImage(shoeImg[lastMove - F_DIR_UP][0], fallingPosX, fallingPosY, this);
            else
                g.drawImage(shoeImg[0][0], fallingPosX, fallingPosY, this);
        }

        // draw shoes only if not falling
        if(!falling) {
            // Frames 0 to 2 of shoeImg are walking steps, and frame 3 is the blocked-move pose.
            // lastMove - F_DIR_UP maps the four directions onto rows 0 to 3, in the order they are
            // loaded.
            if(impossible_move) {
               g.drawImage(shoeImg[lastMove - F_DIR_UP][3], P_DX + 32 * (posX + posY)-32, P_DY + 16 * (posY - posX) - 32-16, this);
            } else if(lastMove >= F_DIR_UP && lastMove <= F_DIR_RIGHT)
                g.drawImage(shoeImg[lastMove - F_DIR_UP][step], P_DX + 32 * (posX + posY)-32, P_DY + 16 * (posY - posX) -32-16, this);
            else
                g.drawImage(shoeImg[0][step], P_DX + 32 * (posX + posY)-32, P_DY + 16 * (posY - posX) -32-16, this);
        }
        
        // draw teleports
        for(int i=0; i < level[showLevelNr].nrTeleports; i++) {
        	if(showTeleport[i]) {
            	int x = level[showLevelNr].teleport[i].fromX;
            	int y = level[showLevelNr].teleport[i].fromY;
            	g.drawImage(tImg[0][i], P_DX + 32 * (x + y), P_DY + 16 * (y - x) - 16, this);
            	x = level[showLevelNr].teleport[i].toX;
            	y = level[showLevelNr].teleport[i].toY;
            	g.drawImage(tImg[1][i], P_DX + 32 * (x + y), P_DY + 16 * (y - x) - 16, this);
        	}
        }
        
        // if game is ended paint the end picture
        if(gameStoped) {
            g.drawImage(imgGameEnded, textPosX, textPosY, this);
            if(waitForAnyInput) {
                String continueString = "press any key to continue";
                int x = 253;
                int y = 380;
                Font font = new Font("Sans-serif", Font.PLAIN, 26);
                g.setFont(font);
                g.setColor(Color.black);
                g.drawString(continueString, x+2, y+1);
                g.setColor(Color.white);
                g.drawString(continueString, x, y);
            }
        }
    }
    
	
	
	// paints help screen
	protected void paintHelpScreen(Graphics g) {
		final int img_dx = (getWidth() - imgLevelSelection.getWidth()) / 2;
		final int img_dy = (getHeight() - imgLevelSelection.getHeight()) / 2;
		
		g.drawImage(imgHelp, img_dx, img_dy, this);
	}


	// paints the level selection screen
	protected void paintLevelSelection(Graphics g) {
		final int img_dx = (getWidth() - imgLevelSelection.getWidth()) / 2;
		final int img_dy = (getHeight() - imgLevelSelection.getHeight()) / 2;
		
		g.drawImage(imgLevelSelection, img_dx, img_dy, this);
		
		final int levels_dx = 30 + img_dx;
		final int levels_dy = 55 + img_dy + 30;
		final int column_dx = 10 * 6;
		final int row_dy = 38;
		
		// draw cursor
		int cursor_x = (levels_dx + ((levelSelect - 1) % 10) * column_dx - 7 * 2);
		// The grid has 10 columns. Level 13, for example, is in row 1, column 2.
		int cursor_y = (levels_dy + ((levelSelect - 1) / 10) * row_dy - 12 * 2);
        g.drawImage(bImg[0], cursor_x, cursor_y, this);
		
		for(int l = 1; l <= MAX_NUM_LEVELS; l++) {
			int row = (l - 1) / 10;
			int column = (l - 1) % 10;
			int x = levels_dx + column * column_dx;
			int y = levels_dy + row * row_dy;
			Font levelFont = new Font("Monospaced", Font.BOLD, 30);
       	    g.setFont(levelFont);
       	    String str = String.format("%02d", l);
       	    g.setColor(Color.black);
       	    g.drawString(str, x + 2, y + 3);
			g.setColor(Color.white);
			// Levels beyond nrLevels are still listed, but in gray. SelectLevelKeyEvent keeps the
			// cursor within 1..nrLevels.
			if(l > nrLevels) g.setColor(Color.gray);
       	    g.drawString(str, x, y);
       	    if(! (hiscore[l - 1] == NO_HISCORE)) {
       	    	g.drawImage(imgLevelSolvedMark, x + 20, y - 12, this);
       	    }
		}
	}


    
    public void keyTyped(KeyEvent e) {
    }

	private void SelectLevelKeyEvent(int c) {
		// levelSelect is 1-based while levelNr is 0-based. Up and down move by one row of 10.
		if(c == KeyEvent.VK_ENTER) {
			// change to levelNr and reset it
		    levelNr = levelSelect - 1;
		    levelSelectMode = false;
		    resetLevel();
		    repaint();
		} else if(c == KeyEvent.VK_UP) {
			if (levelSelect > 10) {
				levelSelect -= 10;
				repaint();
			}
		} else if(c == KeyEvent.VK_DOWN) {
			if (levelSelect + 10 <= nrLevels) {
				levelSelect += 10;
				repaint();
			}
		} else if(c == KeyEvent.VK_LEFT) {
			if (levelSelect > 1) {
				levelSelect--;
				repaint();
			}
		} else if(c == KeyEvent.VK_RIGHT) {
			if (levelSelect < nrLevels) {
				levelSelect++;
				repaint();
			}
		}
	}

	public void keyPressed(KeyEvent e) {
        int c = e.getKeyCode();
        
    	// Auto-repeat presses are ignored until keyReleased. Each physical press acts only once.
    	if(isKeyReleased) {
    		// handle level selection
    		if(levelSelectMode) {
    			SelectLevelKeyEvent(c);
    			isKeyReleased = false;
    			return;
    		}
    		
    		// handle help screen
    		if(helpShowMode) {
    			// delayTime held the moment help was opened, and becomes the time spent in help.
    			// Shifting startTime by it keeps that time off the clock. For example, help open
    			// from 10000 ms to 25000 ms adds 15000 to startTime.
    			delayTime = System.currentTimeMillis() - delayTime;
    			startTime += delayTime;
    			helpShowMode = false;
    			isKeyReleased = false;
    			repaint();
    			return;
    		}
    		
    		// handle player movements
    		if(!gameStoped) {
    			if(waitForInput) {
    				if(c == KeyEvent.VK_UP) goUp(false);
    				else if(c == KeyEvent.VK_DOWN) goDown(false);
    				else if(c == KeyEvent.VK_LEFT) goLeft(false);
    				else if(c == KeyEvent.VK_RIGHT) goRight(false);
    			}
        	}
    		// After the end animation, any key restarts through resetLevel. levelSolved has
    		// already advanced levelNr, so a solved level leads into the next one.
    		if(c == KeyEvent.VK_R || c == KeyEvent.VK_F2 || waitForAnyInput) {
    			resetLevel();
    			repaint();
    		} else if(c == KeyEvent.VK_L || c == KeyEvent.VK_F3) {
    			levelSelectMode = true;
    			levelSelect = levelNr + 1;
    			repaint();
    		} else if(c == KeyEvent.VK_H || c == KeyEvent.VK_F1) {
    			delayTime = System.currentTimeMillis();
    			helpShowMode = true;
    			repaint();
    		}
    		isKeyReleased = false;
        }
    }

    public void keyReleased(KeyEvent e) {
        isKeyReleased = true;
    }
    

    // wears down the tile at the actual position
    protected void updateField() {
        // Wears down the tile the figure is leaving. Its number is cleared, while arrow, ice and
        // teleport flags stay. A one-step tile becomes F_EMPTY and is taken off cellsLeft. For
        // example, 0x23 becomes 0x10.
        byte type = (byte) (actualField[posY][posX] & F_TYPE_MASK);
        byte flag = (byte) (actualField[posY][posX] & F_FLAG_MASK);
        
        if ((flag >= 1)&&(flag <= 9)) flag = 0;

        if(type == F_ONE) {
        	actualField[posY][posX] = F_EMPTY;
        	cellsLeft--;
        } else if(type == F_TWO) {
            actualField[posY][posX] = (byte) (F_ONE | flag);
        } else if(type == F_THREE) {
            actualField[posY][posX] = (byte) (F_TWO | flag);
        }else if(type == F_STATIC) {
            // Static tiles stay static and only lose a number flag.
            actualField[posY][posX] = (byte) (F_STATIC | flag);
        }
    }
    
    // check for possible remaining moves,
    // if none is found, game is over
    // i.e. ends the game
    protected void checkMoves() {
    	// The bounds test must come first, because every later check indexes actualField with
    	// posX/posY.
    	boolean movesLeft = false;
        // check for game end...
        if( posX < 0 || posX >= F_SIZE_X || 
            posY < 0 || posY >= F_SIZE_Y) {
            gameOver();
            return;
        }
        // The solved check comes before the neighbour checks, so clearing the last tile wins even
        // when no move is left.
        if(cellsLeft <= 0) {
            levelSolved();
            return;
        }
    	if(posX < (F_SIZE_X - 1) && isCellAccessible(posX + 1, posY)) {
            movesLeft = true;
        }
        if(!movesLeft && posX > 0 && isCellAccessible(posX - 1, posY)) {
            movesLeft = true;
        }
        if(!movesLeft && posY < (F_SIZE_Y - 1) && isCellAccessible(posX, posY + 1)) {
            movesLeft = true;
        }
        if(!movesLeft && posY > 0 && isCellAccessible(posX, posY - 1)) {
            movesLeft = true;
        }
        // Standing on a teleport start counts as a move left, because the jump happens without
        // input.
        if( (actualField[posY][posX] & F_FLAG_MASK) == F_TELEPORT ) {
            if(isTeleportUp(posX, posY))
                movesLeft = true;
        }
        
        // no move left: game over
        if (!movesLeft) gameOver();
    }
    
    
    // update number indicator
    // the player must find all numbers starting
    // from 1 to check them in ascending order one
    // after another.
    // this function checks if actual cell contains
    // next number and draw it indirectly.
    protected void updateNextNr(int cell) {
    	int nr;
    	nr = (cell & F_FLAG_MASK) - NR_NORMAL;
        if(
        		(nr == nextNr) &&
        		(nr >= 1) && 
        		(nr <= 9) 
        ) {
        	numberCount[nr]--;
        	// nextNr advances only after the last copy of the current number is used. Past 9 it
        	// becomes 10, which matches no number, so every remaining number tile is blocked.
        	if(numberCount[nr] <= 0) {
        		nextNr++;
                if(nextNr <= 9) {
                    for(int type = 0; type <= F_LAST_TYPE; type+=F_DELTA_TYPE) {
                        Graphics g = bImg[type + NR_NORMAL + nextNr].getGraphics();
                        g.drawImage(bImg[type], 0, 0, this);
                        g.drawImage(numberImg[nextNr][NR_HILIGHT], 0, 0, this);
                    }
                }
        	}
        }
    }

    /**
     * A cell is blocked only when it is exactly F_EMPTY, or when it carries a number other than
     * nextNr. Arrows, ice, teleports, plain and static tiles are always enterable.
     */
    protected boolean isCellAccessible(int x, int y) {
        int cell = actualField[y][x];
        int nr = (cell & F_FLAG_MASK) - NR_NORMAL;
    	if(cell == F_EMPTY) return false;
    	if(
    			((nr >= 1) && (nr <= 9)) &&
    			(nr != nextNr)
    	) return false;

    	return true;
    }
    
    // game over!
    // this occurres either when a wrong
    // number is touched or an empty place
    // is touched or the border.
    protected void gameOver() {
    	repaint();
    	if(!gameStoped) {
	    	imgGameEnded = imgGameOver;
	        gameEnded();
	        if(!waitForTeleport) sfxGameOver.play();
    	}
    	// The figure falls when it is outside the field or on an empty cell. Its start point uses
    	// the same -32/-48 offset as the standing figure.
    	if( posX < 0 || posX >= F_SIZE_X || 
                posY < 0 || posY >= F_SIZE_Y) {
                falling = true;
            }
            else if(actualField[posY][posX] == F_EMPTY) falling = true;
        if(falling) {
        	fallingPosX = P_DX + 32 * (posX + posY) - 32;
        	fallingPosY = P_DY + 16 * (posY - posX) - 16 - 32;
        }
    }
    
    // level solved...
    // all numbers are touched!
    protected void levelSolved() {
    	if(!gameStoped) {
    		imgGameEnded = imgLevelSolved;
	        // The hiscore is kept in whole seconds, and only a strictly smaller time replaces it.
	        // For example, 125 is shown as 02:05.
	        if( (hiscore[levelNr] == NO_HISCORE) ||
	            (hiscore[levelNr] > getSeconds()) ) {
	        	hiscore[levelNr] = getSeconds();
	            writeHiscore();
	        }
	        gameEnded();
	        // Advanced before the next reset, so the following resetLevel loads the next level.
	        levelNr++;
	        if(!waitForTeleport) sfxLevelSolved.play();
    	}
    }
    
    private void gameEnded() {
    	timer.stop();
    	gameStoped = true;
        endGameTimer.start();
        // The end picture starts 100 px above the top and is centred horizontally. endGameTimer
        // then moves it down.
        textPosY = -100;
        textPosX = (getWidth() - imgGameEnded.getWidth()) / 2;
    }
    
    // checks the cell of actual
    // position for forced move or
    // change dir type
    protected void checkForcedMoves(int x, int y) {
        int cell = actualField[y][x];
        int type = cell & F_FLAG_MASK;
        int deltaX, deltaY;
        switch(type) {
        	case F_DIR_UP:
        		goUp(true);
        		break;
        	case F_DIR_DOWN:
        		goDown(true);
        		break;
        	case F_DIR_LEFT:
        		goLeft(true);
        		break;
        	case F_DIR_RIGHT:
        		goRight(true);
        		break;
        	case F_ICE:
                // Ice keeps the figure moving in the lastMove direction, using the same deltas as
                // goUp, goDown, goLeft and goRight.
                deltaX = (lastMove == F_DIR_UP) ? 1 : 0;
                deltaX = (lastMove == F_DIR_DOWN) ? -1 : deltaX;
                deltaY = (lastMove == F_DIR_RIGHT) ? 1 : 0;
                deltaY = (lastMove == F_DIR_LEFT) ? -1 : deltaY;
				goInDirection(deltaX, deltaY, lastMove, true);
        		break;
        	case F_TELEPORT:
        		// The jump is deferred to the next moveTimer tick. Input stays blocked until
        		// doTeleport has run.
        		if(isTeleportUp(x, y)) {
        			waitForInput = false;
        			moveTimer.start();
        			waitForTeleport = true;
        		}
        		break;
        }
    }

    
    // try to run in direction given by deltaX
    // and deltaY (which are between -1..1), one
    // of them should be zero, diagonal moves will
    // give strange results.
    // if forcedMove is true and the next tile is
    // not accessible, the figure moves there anyway
    // and the game is over.
    private boolean goInDirection(int deltaX, int deltaY, int move, boolean forcedMove) {
    	int x = posX + deltaX;
    	int y = posY + deltaY;

        boolean ok = true;
		// check for game field bounds
		if (x < 0 || x >= F_SIZE_X || y < 0 || y >= F_SIZE_Y) {
			ok = false;
			// A forced move off the field or onto a blocked cell still animates the step.
			// gameOverFlag then ends the game once the step finishes.
			if (forcedMove) {
				doStep(x, y, move);
				gameOverFlag = true;
			}
		} else {
			// check for accessibity of next tile and move
			// if tile is accessible
			int cell = actualField[y][x];
			ok = isCellAccessible(x, y);
			if (ok) {
				doStep(x, y, move);
				updateNextNr(cell);
				return true;
			} else {
				if (forcedMove) {
					doStep(x, y, move);
					gameOverFlag = true;
				}
			}
		}
		
		// paint Move if forcedMove has not set gameOverFlag.
		if(! gameOverFlag) {
			// play sound for not accessible cell
			sfxWarning.play();
			// A blocked, unforced move shows frame 3 for 500 ms and only repaints the figure's
			// area. The position does not change.
			impossible_move = true;
            lastMove = move;
            repaint(P_DX + 32 * (posX + posY)-32, P_DY + 16 * (posY - posX) -32-16,
            		shoeImg[move - F_DIR_UP][3].getWidth(), shoeImg[move - F_DIR_UP][3].getHeight());
            impossibleMoveTimer.restart();
		}
		
		return false;
    }
    

    private void doStep(int x, int y, int move) {
		lastMove = move;
		// updateField runs while posX/posY still point at the old cell. The cell being left is the
		// one worn down.
		updateField();
		newX = x;
		newY = y;
		step = 1;
		waitForInput = false;
		repaint();
		moveTimer.start();
    }
    
    // try to run upwards through field
    // (if there are more cells between)
    protected boolean goUp(boolean forcedMove) {
        // The grid axes are diagonal on screen. x+1 moves 32 px right and 16 px up, so it is "up".
        // y+1 moves 32 px right and 16 px down, so it is "right".
        return goInDirection(1,  0, F_DIR_UP, forcedMove);
    }
    
    // try to run downwards through field
    // (if there are more cells between)
    protected boolean goDown(boolean forcedMove) {
        return goInDirection(-1,  0, F_DIR_DOWN, forcedMove);
    }
    
    // try to run rightwards through field
    // (if there are more cells between)
    protected boolean goRight(boolean forcedMove) {
        return goInDirection(0,  1, F_DIR_RIGHT, forcedMove);
    }
    
    // try to run leftwards through field
    // (if there are more cells between)
    protected boolean goLeft(boolean forcedMove) {
        return goInDirection(0,  -1, F_DIR_LEFT, forcedMove);
    }
    
    
    // check if teleport from argument-
    // position is in level teleport array
    protected boolean isTeleportUp(int x, int y) {
        boolean result = false;
        for(int i=0; i < level[levelNr].nrTeleports; i++) {
            if( (x == level[levelNr].teleport[i].fromX) && (y == level[levelNr].teleport[i].fromY) ) {
                result = true;
                break;
            }
        }
        return result;
        
    }
    
    // move the player from the teleport start to its target;
    // the teleport is hidden once its start tile is used up
    protected void doTeleport() {
        sfxTeleport.play();
        // The start tile is worn before the jump. If that empties it, the teleport's markers are
        // hidden.
        updateField();
        int cell = actualField[posY][posX];
        for(int i=0; i < level[levelNr].nrTeleports; i++) {
            if( (posX == level[levelNr].teleport[i].fromX) && (posY == level[levelNr].teleport[i].fromY) ) {
                posX = level[levelNr].teleport[i].toX;
                posY = level[levelNr].teleport[i].toY;
                if(cell == F_EMPTY) showTeleport[i] = false;
                break;
            }
        }
        
        repaint();
        // The target is not worn or checked against updateNextNr here. Landing on a blocked target
        // ends the game.
        if(!isCellAccessible(posX, posY))
            gameOver();
        else checkMoves();
    }
    
    // the class is able to handle actionEvent
    // coming from timer, to draw gameEnded image
    // when the timer fires a state change.
    public void actionPerformed(ActionEvent e) {
            
        if(e.getSource() == impossibleMoveTimer) {
            impossible_move = false;
            impossibleMoveTimer.stop();
            repaint();
        } else if( (e.getSource() == moveTimer) && 
            (step != 0) ) {
            if(step == 1) sfxStep1.play();
            else if(step == 2) sfxStep2.play();
            // doStep sets step to 1. Two 90 ms ticks (1 to 2, then 2 to 0) play the two step
            // sounds, and the new position is committed only when step returns to 0.
            step = (step + 1) % 3;
            if(step == 0) {
                moveTimer.stop();
                posX = newX;
                posY = newY;
                waitForInput = true;
                // A forced move into a blocked cell ends here, after its animation, and skips the
                // move and forced-move checks.
                if(gameOverFlag) {
                    gameOverFlag = false;
                    gameOver();
                    return;
                }
                // checkMoves runs on the new cell before any arrow, ice or teleport on it sends
                // the figure on.
                checkMoves();
                
                // if forced move update actual position & check for possible mv
                checkForcedMoves(posX, posY);
            }
            repaint();
            return;
        } else if( (e.getSource() == moveTimer) && 
            (waitForTeleport == true) ) {
            // step is 0 while a teleport is pending, so the branch above does not catch these
            // ticks.
            moveTimer.stop();
            doTeleport();
            waitForTeleport = false;
            waitForInput = true;
            if(gameStoped) {
            	if(imgGameEnded == imgLevelSolved) sfxLevelSolved.play();
            	else sfxGameOver.play();
            }
        } else if (e.getSource() == timer) {
        	// The one-second tick only repaints the plate, where the clock is drawn.
        	repaint(0, 0, imgPlate.getWidth(), imgPlate.getHeight());
            return;
        } else {
            // endGameTimer ticks end up here. Every 30 ms, the falling figure moves down 16 px
            // until it passes the bottom edge, and the end picture moves down 10 px until it is
            // centred. Once both are done, the timer stops and any key continues. For example,
            // with a height of 600 and a picture 200 px high, the picture goes from -100 to 200 in
            // 30 ticks.
            if( (falling) && (fallingPosY < getHeight()) ) {
                // draw falling tile...
                fallingPosY += fallingIncY;
                BufferedImage imgTemp = shoeImg[0][0];
                if(lastMove >= F_DIR_UP && lastMove <= F_DIR_RIGHT)
                    imgTemp = shoeImg[lastMove - F_DIR_UP][0];
                repaint(P_DX + 32 * (posX + posY)-32, fallingPosY - fallingIncY,
                    imgTemp.getWidth(), imgTemp.getHeight() + fallingIncY);
            }
            // move ending picture from top to middle of screen...
            // or fall picture below screen!
            if(textPosY < (getHeight() - imgGameEnded.getHeight()) / 2) {
                // move picture...
                textPosY += textIncY;
                repaint((getWidth() - imgGameEnded.getWidth()) / 2, textPosY - textIncY,
                imgGameEnded.getWidth(), imgGameEnded.getHeight() + textIncY);
            } else if( (!falling) || (fallingPosY >= getHeight()) ) {
                endGameTimer.stop();
                waitForAnyInput = true;
                repaint();
            }
        }
    }
}
