/*
 * Runs a small bytecode interpreter in which each ScriptSprite is one script thread with its own
 * program counter, accumulator, local variables, position and bounds, all reading the shared
 * static scriptData and global vars. startLevel loads script 0 and builds the sprite table. After
 * that, updateSprites is called once per tick: it runs every live sprite in draw order until each
 * yields, then bubble-sorts the order by depth plus y. During that run, sprites queue sprite
 * frames and primitives into the active CommandList. paint, called from the drawing side, swaps in
 * the most recently published list and renders it. Extended instruction 2 tears the table down and
 * reloads images, map and script, keeping whatever its name caches say is unchanged.
 */
package unnamed;

import MyGame.CGame;

import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Each instance is a script thread. The static members hold the interpreter, sprite table and
 * render buffers that all instances share.
 */
public class ScriptSprite extends TileMap 
{
    //<editor-fold defaultstate="collapsed" desc=" Variables ">
    public static int[] vars=new int[33];
    /**
     * Sprite slots indexed by sprite id. A null entry is a free slot that spawn can reuse.
     */
    public static ScriptSprite[] sprites;
    /**
     * Draw and execution order: positions 0..spriteCount-1 hold sprite ids, reordered by the depth
     * sort.
     */
    public static short[] spriteOrder;
    /**
     * Number of positions in use in spriteOrder and sprites, including null slots. It only grows
     * until the table is rebuilt.
     */
    public static int spriteCount;
    /**
     * Bytecode of the loaded script, shared by every sprite. Extended instruction 16 can also
     * write into it, so such writes are seen by all sprites until the next load.
     */
    public static byte[] scriptData;
    private static SpriteSheet frames;
    /**
     * Table capacity: the header byte of the loaded script plus 100.
     */
    private static int maxSprites;
    private static String levelName;
    private static String tileSetName;
    private static String spriteSheetName;
    private static String mapDataName;
    /**
     * Last loaded keys. Index 0 is the script number, 1 the level image name hash, 2 the tile set
     * hash, 3 the sprite sheet hash and 4 the map data hash. Starting at -1 forces the first load.
     */
    private static int[] cacheHashes;
    private static TextRenderer textRenderer;
    private static int fontBaseChar;
    /**
     * Three command lists addressed by the three rotating indices below, so updating and painting
     * never share a list.
     */
    private static CommandList[] renderers;
    private static int readyBuffer;
    private static int activeBuffer;
    private static int drawBuffer;
    /**
     * Single-level return address for calls and key jumps. -1 means no call is pending, and a
     * nested call overwrites it.
     */
    private int returnAddr;
    /**
     * Byte table read as little-endian 16-bit entries by extended instruction 40.
     */
    public static byte[] dataTable=new byte[200];
    public static Random random=new Random();
    /**
     * Bubble-sort passes allowed this tick. Scripts raise it, and updateSprites resets it each
     * tick.
     */
    public static short sortPasses;
    /**
     * Set when the camera jumps, so the tile renderer redraws after all sprites have run.
     */
    private static boolean cameraDirty;
    private int instruction;
    private int opcode;
    /**
     * Taken from bit 5 of the current opcode. When set, readParam and readShort treat their
     * operand as a variable slot instead of a literal.
     */
    private boolean paramIsVar;
    /**
     * Marks a sprite for removal. updateSprites clears its slot the next time it reaches it.
     */
    public boolean dead;
    private int pc;
    /**
     * Accumulator: the result register tested by the condition prefixes and set by comparisons,
     * probes and arithmetic.
     */
    private int acc;
    /**
     * One loop point per sprite, saved by instruction 13 and jumped back to by instruction 14.
     */
    private int markPos;
    /**
     * animOffset, repeatLeft and lastGroup carry the timing state of instruction 19 from one tick
     * to the next.
     */
    private int animOffset;
    private int repeatLeft;
    private int lastGroup;
    private int jumpTarget;
    /**
     * Current frame. Setting it to -1 forces the next setFrame to recompute bounds, and also makes
     * updateSprites run the sprite regardless of its activity area.
     */
    private int frameIndex;
    public int x;
    public int y;
    public int depth;
    /**
     * Positions in 1/128 pixel. x and y are always re-derived as xFine>>7 and yFine>>7.
     */
    public int xFine;
    public int yFine;
    /**
     * Bounding box in world pixels, derived from position plus frame offset and size. It drives
     * collision tests and culling.
     */
    public int boundLeft;
    public int boundRight;
    public int boundTop;
    public int boundBottom;
    /**
     * 1 if the last draw or primitive passed the visibility test, 0 otherwise. Scripts read it
     * through extended instruction 81.
     */
    private byte visibleFlag;
    private int frameWidth;
    private int frameHeight;
    private int screenX;
    private int screenY;
    /**
     * y at the last flat ground snap of extended instruction 7, so a repeat at the same height is
     * skipped. -1 forces the next snap.
     */
    private int lastY;
    /**
     * Collision code under the sprite: the code of its own cell, or of the cell below when it
     * stands on its cell's last pixel row.
     */
    private int tileCode;
    /**
     * Collision code of the cell containing the sprite's position.
     */
    private int groundCode;
    /**
     * Pixel offset inside the current cell, kept in 0..tileW-1 and 0..tileH-1, with tileX and
     * tileY holding the cell coordinates.
     */
    private int subX;
    private int subY;
    private int tileX;
    private int tileY;
    /**
     * Twenty script-local variables, reached through slots 60 and up, and from another sprite
     * through slots 128 and up.
     */
    private int[] localVars;
    /**
     * Sprite whose locals slots 128 and up address. It is set by spawn and by the overlap tests,
     * and -1 when none was found.
     */
    private int targetIndex;
    /**
     * Id of the sprite that spawned this one, used by the parent overlap test in extended
     * instruction 68.
     */
    private int parentIndex;
    private int spriteId;
    /**
     * 0 runs the sprite only while its bounds touch the view. A positive value widens that area by
     * that many cells. -1 always runs it. -2 keeps a fixed area set by extended instruction 80.
     */
    private int activityMode;
    /**
     * Activity area tested by updateSprites: normally last tick's bounds, or a fixed region under
     * activityMode -2.
     */
    private int prevLeft;
    private int prevRight;
    private int prevTop;
    private int prevBottom;
    /**
     * 0 draws in world coordinates with culling. Any other value draws in screen space on the grid
     * set by extended instruction 19.
     */
    private int moveMode;
    /**
     * Cell size used for positioning and movement. It equals the map cell size unless extended
     * instruction 19 selects a screen grid.
     */
    private int tileW;
    private int tileH;
    /**
     * Pixel offset that centres the screen-space grid in the view.
     */
    private int screenOffsetX;
    private int screenOffsetY;
    /**
     * Where the round-robin overlap scan of instruction 8 resumes, so successive calls continue
     * past the last hit.
     */
    private int scanIndex;
    
    /**
     * Operand byte count per base instruction 0-30. It is used to step over an instruction whose
     * condition prefix fails. For example, instruction 5 takes two 16-bit operands, so 4 bytes are
     * skipped. A parameter is one byte whether literal or variable slot.
     */
    public static final byte[] skipLengths = {
        0,1,0,1,1,4,2,4,1,1,2,2,2,
        0,0,3,3,3,2,5,2,0,1,1,2,2,
        2,2,2,2,3
    };
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc=" Constructor ">
    public ScriptSprite(int startPc,int id) 
    {
        // A fresh thread starts at startPc with no pending call (returnAddr -1) and no target. Its
        // cell size comes from the map.
        this.localVars=new int[20];
        this.pc=startPc;
        this.acc=0;
        this.animOffset=0;
        this.frameIndex=0;
        this.dead=false;
        this.targetIndex=-1;
        this.activityMode=0;
        this.x=0;
        this.y=0;
        this.tileW=TileMap.cellWidth;
        this.tileH=TileMap.cellHeight;
        this.screenOffsetX=0;
        this.screenOffsetY=0;
        this.scanIndex=0;
        this.returnAddr=-1;
        this.spriteId=id;
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc=" Initialization ">
    public static void initSpriteTable() 
    {
        // Rebuilds an empty table sized by maxSprites, with sprite 0 restarted at address 0 and
        // spriteOrder set to the identity order. spriteCount 1 means only sprite 0 runs until
        // others spawn.
        spriteCount=1;
        sprites=new ScriptSprite[maxSprites];
        sprites[0]=new ScriptSprite(0,0);
        spriteOrder=new short[maxSprites];
        for(short i=0;i<maxSprites;i++)
            spriteOrder[i]=i;
    }
    
    public static boolean startLevel(String name) 
    {
        // loadScript needs sprites[slot] to exist, since it loads through that object's class, so
        // a one-slot table is installed first.
        sprites=new ScriptSprite[1];
        sprites[0]=new ScriptSprite(0,0);
        // Loads script 0 before the table is built, because initSpriteTable sizes the table from
        // the maxSprites value read from the script header.
        loadScript(0,0);
        TileMap.scrollX=0;
        TileMap.scrollY=0;
        initSpriteTable();
        textRenderer=new TextRenderer();
        // All cache keys start at -1, so the first extended instruction 2 loads every resource.
        cacheHashes=new int[5];
        for(int i=0;i<5;i++)
            cacheHashes[i]=-1;
        renderers=new CommandList[3];
        for(int i=0;i<3;i++)
            renderers[i]=new CommandList();
        // Initial rotation: list 1 is filled, list 0 is ready and list 2 is painted.
        readyBuffer=0;
        activeBuffer=1;
        drawBuffer=2;
        // Runs sprite 0 once immediately, so the first published list is built before the first
        // paint.
        updateSprites();
        GameScreen.updating=true;
        return true;
    }
    
    public static boolean loadScript(int index,int slot) 
    {
        System.gc();
        System.gc();
        System.gc();
        // Script indices 0-4 come from bank 1. Any index above 4 reads bank 2 at index-5, so index
        // 7 is entry 2 of the second file.
        int bank=1;
        if(index>4)
        {
            bank++;
            index-=5;
        }
        InputStream in;
        // Returns false without touching scriptData when the bank resource is missing.
        if((in=sprites[slot].getClass().getResourceAsStream(
                "/allscripts"+bank+".bin"))==null)
            return false;
        try 
        {
            // The bank starts with a table of little-endian 16-bit offsets, two bytes per index.
            // After reading entry index, index*2+2 bytes have been consumed, hence the
            // subtraction. For example, index 1 with offset 40 skips 36 more bytes to reach byte
            // 40.
            in.skip(index*2);
            byte lo=(byte)in.read();
            // The high byte is read as a signed byte, so each offset and length is a signed 16-bit
            // value.
            in.skip((((byte)in.read()<<8)|(lo&0xFF))-2-index*2);
            byte lenLo=(byte)in.read();
            int len=((byte)in.read()<<8)|(lenLo&0xFF);
            // The entry header is a 16-bit length followed by one signed byte. That byte plus 100
            // becomes the sprite table capacity, followed by the script bytes.
            maxSprites=(byte)in.read()+100;
            scriptData=new byte[len];
            for(int k=0;k<len;k++)
                scriptData[k]=(byte)in.read();
            in.close();
            in=null;
        }
        catch(IOException e) {return false;}
        System.gc();
        System.gc();
        System.gc();
        return true;
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc=" Game Loop ">
    public static void updateSprites() 
    {
        // i and j hold the sprite ids currently being compared by the sort below.
        short i=0;
        short j=0;
        // The list being filled is emptied first, so it only holds what sprites draw this tick.
        renderers[activeBuffer].clear();
        sortPasses=0;
        cameraDirty=false;
        // baseTick stamps this update. Key press and release events are only acted on once their
        // recorded tick is not later than it.
        GameScreen.baseTick++;
        // spriteCount is re-read each pass, so sprites appended by spawn during this loop also run
        // in this tick.
        for(int k=0;k<spriteCount;k++)
        {
            short idx=spriteOrder[k];
            // Free slots are skipped, and a sprite marked dead frees its slot here without
            // running.
            if(sprites[idx]==null) continue;
            if(sprites[idx].dead)
            {
                sprites[idx]=null;
                continue;
            }
            int col=sprites[idx].activityMode;
            // Sprites with activityMode -1, with x == -1 (spawned but not yet placed) or with
            // frameIndex == -1 (just repositioned) always run. Other sprites are skipped while
            // their previous bounds lie wholly outside the view.
            if(!(col==-1||sprites[idx].x==-1||
                    sprites[idx].frameIndex==-1))
            {
                // activityMode -2 keeps the stored prevLeft..prevBottom instead of copying the
                // current bounds, so a region set by ext 80 stays fixed as the activity area.
                if(col!=-2)
                {
                    sprites[idx].prevLeft=sprites[idx].boundLeft;
                    sprites[idx].prevRight=sprites[idx].boundRight;
                    sprites[idx].prevTop=sprites[idx].boundTop;
                    sprites[idx].prevBottom=sprites[idx].boundBottom;
                }
                int offY=0;
                int offX=0;
                // A positive activityMode widens the activity area by that many cells on each
                // side. For example, a mode of 2 with 16-pixel cells keeps the sprite running up
                // to 32 pixels off screen.
                if(sprites[idx].activityMode>0)
                {
                    offX=col*TileMap.cellWidth;
                    offY=col*TileMap.cellHeight;
                }
                if(sprites[idx].prevRight<TileMap.scrollX-offX||
                        sprites[idx].prevLeft>TileMap.scrollX+TileMap.viewWidth+offX||
                        sprites[idx].prevBottom<TileMap.scrollY-offY||
                        sprites[idx].prevTop>TileMap.scrollY+TileMap.viewHeight+offY)
                    continue;
            }
            // A true result from execute means the script ended, so its slot is freed at once.
            if(sprites[idx].execute())
                sprites[idx]=null;
        }
        if(sortPasses>99)
            sortPasses=9999;
        // bubble sort of the draw order by depth + y, skipping empty slots
        boolean sorted=false;
        // sortPasses limits how many bubble-sort passes run this tick. It is reset to 0 above, so
        // no sorting happens unless a script raised it (ext 79, or ext 6 which sets 1000).
        // Anything over 99 becomes 9999, which in practice means "sort until ordered".
        for(int pass=0;pass<sortPasses&&!sorted;pass++)
        {
            sorted=true;
            // Adjacent live entries are compared. The two inner loops step posA and posB over null
            // slots and advance k with them, so a pass never compares against an empty slot.
            for(int k=0;k<spriteCount-1;k++)
            {
                int posA=k;
                boolean skip;
                do
                {
                    skip=false;
                    if(posA>spriteCount-1) break;
                    i=spriteOrder[posA];
                    if(sprites[i]==null)
                    {
                        skip=true;
                        posA++;
                        k++;
                    }
                }
                while(skip);
                if(posA>spriteCount-1) break;
                int posB=posA+1;
                do
                {
                    skip=false;
                    if(posB>spriteCount-1) break;
                    j=spriteOrder[posB];
                    if(sprites[j]==null)
                    {
                        skip=true;
                        posB++;
                        k++;
                    }
                }
                while(skip);
                if(posB>spriteCount-1) break;
                // Sort key is depth plus y, ascending, so sprites lower on screen or on a higher
                // layer are drawn later and appear on top.
                int ya=sprites[i].depth+sprites[i].y;
                int yb=sprites[j].depth+sprites[j].y;
                if(ya>yb)
                {
                    spriteOrder[posA]=j;
                    spriteOrder[posB]=i;
                    sorted=false;
                }
            }
        }
        // Camera jumps made by scripts this tick are redrawn only after every sprite has moved.
        if(cameraDirty)
            TileRenderer.redrawDirty();
        // Three command lists rotate through activeBuffer (being filled), readyBuffer (last
        // finished) and drawBuffer (being painted). Swapping here publishes the list just filled,
        // and the update never writes into the list paint is using.
        int swap=readyBuffer;
        readyBuffer=activeBuffer;
        activeBuffer=swap;
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc=" Bytecode Reading ">
    private int readParam() 
    {
        // A parameter is one signed byte. With paramIsVar the byte is instead a variable slot, so
        // 0x05 is literal 5 or slot 5.
        byte raw=scriptData[pc++];
        if(paramIsVar)
            return readVar(raw);
        return raw;
    }
    
    private int readShort() 
    {
        // Little-endian signed 16-bit value: bytes 0x34,0x12 give 4660 and 0xFF,0xFF give -1. With
        // paramIsVar only its low 8 bits select the slot.
        int v=(scriptData[pc+1]<<8)|(scriptData[pc]&0xFF);
        pc+=2;
        if(paramIsVar) return readVar(v);
        return v;
    }
    
    private int readRawShort() 
    {
        // Same decoding but never treated as a variable, for jump addresses and data pointers,
        // which are always literal.
        int v=(scriptData[pc+1]<<8)|(scriptData[pc]&0xFF);
        pc+=2;
        return v;
    }
    
    private String readString() 
    {
        // The first byte is appended before any check, then bytes are taken up to the next zero,
        // and the zero itself is consumed.
        StringBuffer buf=new StringBuffer();
        do
            buf.append((char)scriptData[pc++]);
        while(scriptData[pc]!=0);
        pc++;
        return buf.toString();
    }
    
    // slots 0-59: globals, 60-119: own locals, 120-127: globals 25-32, 128+: locals of the target sprite
    private int readVar(int v) 
    {
        int slot=v&255;
        if(slot<60)
            return vars[slot];
        if(slot<120)
            return localVars[slot-60];
        if(slot<128)
            return vars[slot-120+25];
        // Slots 128 and up address the target sprite's locals. If there is no target (-1, a freed
        // slot) or the index is out of range, the read yields 0.
        try {
            return sprites[targetIndex].localVars[slot-128];
        } catch(Exception e) {
            return 0;
        }
    }
    
    private void writeVar(int v,int val) 
    {
        // Mirrors readVar slot for slot. A write aimed at a missing target is dropped.
        int slot=v&255;
        if(slot<60)
            vars[slot]=val;
        else if(slot<120)
            localVars[slot-60]=val;
        else if(slot<128)
            vars[slot-120+25]=val;
        else
        {
            try {
                sprites[targetIndex].localVars[slot-128]=val;
            } catch(Exception e) {}
        }
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc=" Position Helpers ">
    private int toFineX(int v) 
    {
        // Converts script units to fine units: v*tileW*2. With 16-pixel cells, 4 units give 128
        // fine units, which is one pixel, so a unit is 1/64 of a cell.
        return v*tileW<<1;
    }
    
    private int toFineY(int v) 
    {
        return v*tileH<<1;
    }
    
    public int getTileCode(int px,int py) 
    {
        // Collision code of the cell holding pixel (px,py). An index past the map yields 64, which
        // isBlocked treats as solid.
        int idx=px/tileW+py/tileH*TileMap.frameCols;
        if(idx>=TileMap.frameCount)
            return 64;
        return TileMap.mask[idx];
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc=" Rendering ">
    private void setFrame(int frame) 
    {
        // Skipping an unchanged frame keeps bounds as move shifted them. Callers that reposition
        // set frameIndex to -1 to force the recomputation.
        if(frameIndex==frame) return;
        frameIndex=frame;
        int ox=frames.getOffsetX(frameIndex);
        int oy=frames.getOffsetY(frameIndex);
        frameWidth=frames.getWidth(frameIndex);
        frameHeight=frames.getHeight(frameIndex);
        boundLeft=x+ox;
        boundTop=y+oy;
        boundRight=x+ox+frameWidth;
        boundBottom=y+oy+frameHeight;
    }
    
    private boolean isOnScreen() 
    {
        // visibleFlag is cleared first so it reports failure on every early return. When updates
        // are disabled nothing is visible.
        visibleFlag=0;
        if(!TileMap.updateEnabled) return false;
        // World-space sprites are culled by bounds against the scrolled view. Screen-space sprites
        // are placed on the grid without culling.
        if(moveMode==0)
        {
            screenX=x-TileMap.scrollX;
            screenY=y-TileMap.scrollY;
            if(boundLeft>TileMap.scrollX+TileMap.viewWidth) return false;
            if(boundRight<TileMap.scrollX) return false;
            if(boundTop>TileMap.scrollY+TileMap.viewHeight) return false;
            if(boundBottom<TileMap.scrollY) return false;
        }
        else
        {
            screenX=x+screenOffsetX;
            screenY=y+screenOffsetY;
        }
        visibleFlag=1;
        return true;
    }
    
    private void draw() 
    {
        if(!isOnScreen()) return;
        // Bit 15 of the frame number tells the renderer the position is already in screen space,
        // so frame numbers must stay below 0x8000.
        short encoded=(short)frameIndex;
        if(moveMode!=0)
            encoded|=0x8000;
        renderers[activeBuffer].addSpriteRef(
                encoded,(short)screenX,(short)screenY);
        TileMap.drawEnabled=true;
    }
    
    private void emitCommand(int type,int flags,int p1,int p2,int p3) 
    {
        // A primitive has no frame, so the bounds collapse to the anchor point. Culling and later
        // overlap tests then use that point alone.
        boundLeft=boundRight=x;
        boundTop=boundBottom=y;
        if(!isOnScreen()) return;
        if(moveMode!=0)
            flags|=0x8000;
        renderers[activeBuffer].addPrimitive(
                (short)screenX,(short)screenY,
                (short)type,(short)flags,
                (short)p1,(short)p2,(short)p3);
        TileMap.drawEnabled=true;
    }
    
    public static void paint(Graphics g) 
    {
        // Swaps the newest published list into drawBuffer and hands the previously painted list
        // back as the ready slot, so updateSprites never fills the list being painted.
        int swap=drawBuffer;
        drawBuffer=readyBuffer;
        readyBuffer=swap;
        renderers[drawBuffer].render(g,frames);
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc=" Movement ">
    public void move(int dx,int dy) 
    {
        // dx and dy are in script units. Bounds are shifted by the whole-pixel change instead of
        // being recomputed from the frame.
        if(dx!=0) xFine+=toFineX(dx);
        if(dy!=0) yFine+=toFineY(dy);
        int prev=x;
        x=xFine>>7;
        prev-=x;
        boundLeft-=prev;
        boundRight-=prev;
        int prevY=y;
        y=yFine>>7;
        prevY-=y;
        boundTop-=prevY;
        boundBottom-=prevY;
        // The cell offset carries into tileX and tileY. With tileW 16, subX 15 and a one-pixel
        // move right, subX becomes 0 and tileX grows by one.
        subX-=prev;
        while(subX<0)
        {
            subX+=tileW;
            tileX--;
        }
        while(subX>=tileW)
        {
            subX-=tileW;
            tileX++;
        }
        subY-=prevY;
        while(subY<0)
        {
            subY+=tileH;
            tileY--;
        }
        while(subY>=tileH)
        {
            subY-=tileH;
            tileY++;
        }
        updateGround();
    }
    
    public void updateGround() 
    {
        // Index 0 and any index past the map both fall back to mask[0].
        int pos=tileX+tileY*TileMap.frameCols;
        if(pos>=TileMap.frameCount||pos<=0)
            tileCode=TileMap.mask[0];
        else
            tileCode=TileMap.mask[pos];
        groundCode=tileCode;
        // Only on the last pixel row of its cell does the sprite look at the cell below, so it can
        // detect ground it stands on.
        if(subY==tileH-1)
        {
            pos=tileX+(tileY+1)*TileMap.frameCols;
            if(pos<TileMap.frameCount)
                tileCode=TileMap.mask[pos];
            else
                tileCode=TileMap.mask[0];
        }
    }
    
    public int isBlocked(int mode) 
    {
        // A positive mode asks whether tileCode equals that code exactly. Otherwise, codes of 64
        // and above are solid, 6-63 are passable, and a negative mode counts only solid cells.
        if(mode>0)
            return mode==tileCode?1:0;
        // An empty cell counts as free unless the sprite's own cell has code 1-5, in which case
        // that cell's shape decides.
        if(tileCode==0&&(groundCode==0||groundCode>5))
            return 0;
        if(tileCode>=64)
            return 1;
        if(tileCode>5) return 0;
        if(mode<0) return 0;
        // Codes 1-4 give a surface height that changes with subX. The sprite is blocked once subY
        // reaches it. For example, with 16x16 cells and groundCode 1, subX 0 blocks from subY 4,
        // and subX 14 blocks from subY 11.
        int threshold=subX>>1;
        int edge=tileH>>2;
        switch(groundCode)
        {
            case 1:
                threshold+=tileH>>1;
                break;
            case 2: break;
            // Codes 3 and 4 mirror the threshold, so the surface height changes the other way
            // across the cell. Code 4 uses half the cell height.
            case 3:
                if(tileH-threshold-edge>subY) return 0;
                return 1;
            case 4:
                if((tileH>>1)-threshold-edge>subY) return 0;
                return 1;
            default:
                return 1;
        }
        if(threshold-edge>subY) return 0;
        return 1;
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc=" Audio & Feedback ">
    public void vibrate(int flag,int duration) 
    {
        // Vibration is gated on both the support flag and the music setting.
        if(!CGame.vibrationSupported) return;
        if(!CGame.musicEnabled) return;
        try {
            DeviceControl.startVibra(flag,duration);
        } catch(Exception e) {
            // Any failure from DeviceControl.startVibra clears the support flag, so later calls
            // return at once.
            CGame.vibrationSupported=false;
        }
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc=" Sprite Lifecycle ">
    public void spawn(int startPc,int depth) 
    {
        // The loop does not stop at the first free slot, so the highest-numbered free slot below
        // spriteCount is reused.
        targetIndex=-1;
        for(int i=0;i<spriteCount;i++)
            if(sprites[i]==null)
                targetIndex=i;
        // With no free slot, the new sprite is appended unless the table is full, in which case
        // nothing spawns and targetIndex stays -1.
        if(targetIndex==-1)
        {
            if(spriteCount>=maxSprites-1) return;
            targetIndex=spriteCount;
            spriteOrder[targetIndex]=(short)targetIndex;
            spriteCount++;
        }
        sprites[targetIndex]=new ScriptSprite(startPc,targetIndex);
        // x of -1 makes updateSprites run the child regardless of activity area until it places
        // itself. targetIndex stays on the child, so slots 128 and up reach its locals.
        sprites[targetIndex].x=-1;
        sprites[targetIndex].parentIndex=spriteId;
        sprites[targetIndex].depth=depth;
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc=" Execute ">
    public boolean execute() 
    {
        // Runs instructions until one yields (false, frame done) or ends the script (true, slot
        // freed). tw and th cache the cell size and must be updated together with tileW and tileH.
        int tw=tileW;
        int th=tileH;
        int idx=0;
        while(true)
        {
            // low 5 bits: instruction, bit 5: parameters are variable slots, top 2 bits: condition prefix
            opcode=scriptData[pc++];
            instruction=opcode&0x1F;
            paramIsVar=(opcode&0x20)!=0;
            opcode&=0xC0;
            // Prefix 128 runs the instruction only when acc is nonzero, and prefix 192 only when
            // acc is zero. A failing test skips the instruction's operands through skipLengths.
            if(opcode!=0)
            {
                if(opcode==128)
                {
                    if(acc==0)
                    {
                        pc+=skipLengths[instruction];
                        continue;
                    }
                }
                else if(opcode==192)
                {
                    if(acc!=0)
                    {
                        pc+=skipLengths[instruction];
                        continue;
                    }
                }
                else if(opcode==64)
                {
                    // Prefix 64 reads its own 16-bit operand before the instruction. Bit 15 means
                    // the low bits name a variable slot. Otherwise the low 14 bits are a signed
                    // literal, so 0x3FFF is -1 and 0x0005 is 5.
                    short raw=(short)readRawShort();
                    int flag=raw&0x4000;
                    short val;
                    if((raw&0x8000)!=0)
                        val=(short)readVar(raw&0x3FFF);
                    else
                        val=(short)((short)(raw<<2)>>2);
                    // With bit 14 clear the instruction runs only if acc equals the value. With it
                    // set, it runs only if they differ. For example, 0x4005 runs unless acc is 5.
                    if(flag==0)
                    {
                        if(acc!=val)
                        {
                            pc+=skipLengths[instruction];
                            continue;
                        }
                    }
                    else if(acc==val)
                    {
                        pc+=skipLengths[instruction];
                        continue;
                    }
                }
            }
            switch(instruction)
            {
                // End of script: the caller frees this sprite's slot.
                case 0:
                    System.gc();
                    System.gc();
                    return true;
                // Instruction 1 draws one frame and yields, 2 yields without drawing, and 3 draws
                // and keeps going so several frames can be layered in one tick.
                case 1:
                    setFrame(readParam());
                    draw();
                    return false;
                case 2:
                    return false;
                case 3:
                    setFrame(readParam());
                    draw();
                    break;
                case 4:
                    // Increment: the operand byte is always a slot, whatever bit 5 says, and acc
                    // receives the new value.
                    idx=scriptData[pc++];
                    acc=readVar(idx)+1;
                    writeVar(idx,acc);
                    break;
                case 5:
                    // Places the sprite at the centre of a cell. With tw 16, tileX 3 gives x 56
                    // and xFine 7168.
                    frameIndex=-1;
                    tileX=readShort();
                    tileY=readShort();
                    subX=tw>>1;
                    subY=th>>1;
                    x=tileX*tw+subX;
                    y=tileY*th+subY;
                    xFine=x<<7;
                    yFine=y<<7;
                    updateGround();
                    break;
                case 6:
                    move(readParam(),readParam());
                    break;
                case 7:
                {
                    // Probe offsets become pixels. With tw 16, a value of 8 gives 256>>7, which is
                    // 2 pixels.
                    int dx=toFineX(readParam())>>7;
                    int dy=toFineY(readParam())>>7;
                    int fr=readParam();
                    int mode=readParam();
                    if(fr!=-1&&mode!=5)
                        setFrame(fr);
                    int px,py;
                    // Anchor for the probe: 0 box centre, 1 bottom-left, 2 bottom-right, 3
                    // top-centre, 4 bottom-centre, 5 position without changing frame, others the
                    // bare position. acc receives the cell's code, or 64 outside the map.
                    switch(mode)
                    {
                        case 0:
                            px=(boundLeft+boundRight>>1)+dx;
                            py=(boundTop+boundBottom>>1)+dy;
                            break;
                        case 1:
                            px=dx+boundLeft;
                            py=dy+boundBottom;
                            break;
                        case 2:
                            px=dx+boundRight;
                            py=dy+boundBottom;
                            break;
                        case 3:
                            px=(boundLeft+boundRight>>1)+dx;
                            py=dy+boundTop;
                            break;
                        case 4:
                            px=(boundLeft+boundRight>>1)+dx;
                            py=dy+boundBottom;
                            break;
                        case 5:
                            px=dx+x;
                            py=dy+y;
                            break;
                        default:
                            px=x;
                            py=y;
                            break;
                    }
                    int cell=px/tw+py/th*TileMap.frameCols;
                    if(cell<TileMap.frameCount&&cell>=0)
                        acc=TileMap.mask[cell];
                    else
                        acc=64;
                    break;
                }
                case 8:
                {
                    int fr=readParam();
                    if(fr!=-1)
                        setFrame(fr);
                    acc=0;
                    targetIndex=-1;
                    // Round-robin scan from just past the last position. The first other live
                    // sprite whose bounds touch this one's becomes the target with acc 1. With no
                    // hit, acc is 0 and targetIndex is -1.
                    for(int i=0;i<spriteCount;i++)
                    {
                        scanIndex++;
                        if(scanIndex>=spriteCount)
                            scanIndex=0;
                        if(sprites[scanIndex]!=null&&
                                sprites[scanIndex]!=this&&
                                !sprites[scanIndex].dead&&
                                sprites[scanIndex].boundLeft<=boundRight&&
                                sprites[scanIndex].boundRight>=boundLeft&&
                                sprites[scanIndex].boundTop<=boundBottom&&
                                sprites[scanIndex].boundBottom>=boundTop)
                        {
                            acc=1;
                            targetIndex=scanIndex;
                            break;
                        }
                    }
                    break;
                }
                case 10:
                    // Absolute jump to a script address.
                    jumpTarget=readRawShort();
                    pc=jumpTarget;
                    break;
                case 12:
                {
                    // Horizontal move with a wall check. The probe lies beyond the leading edge,
                    // left when moving left, at mid-height.
                    setFrame(readParam());
                    int p1=readParam();
                    int dx=toFineX(p1)>>7;
                    int px,py;
                    if(dx<0)
                        px=boundLeft+dx;
                    else
                        px=boundRight+dx;
                    py=(boundTop+boundBottom)/2;
                    int code=getTileCode(px,py);
                    // Codes below 64 let the move happen and leave acc 0. A solid code blocks it
                    // and is returned in acc.
                    if(code<64)
                    {
                        move(p1,0);
                        acc=0;
                    }
                    else
                        acc=code;
                    break;
                }
                case 13:
                    // Instructions 13 and 14 give one loop point: 13 saves the address after
                    // itself and 14 jumps back to it.
                    markPos=pc;
                    break;
                case 14:
                    pc=markPos;
                    break;
                case 15:
                {
                    // Held-key jump. A negative key number jumps when that key is up. The jump
                    // records returnAddr, so the handler can end with instruction 21.
                    int key=readParam();
                    jumpTarget=readShort();
                    int expected=1;
                    if(key<0)
                    {
                        expected=0;
                        key=-key;
                    }
                    if(GameScreen.keyDown[key]==expected)
                    {
                        returnAddr=pc;
                        pc=jumpTarget;
                    }
                    break;
                }
                case 16:
                    {
                        // Press-event jump. For a positive key, a recorded press no later than
                        // this tick triggers the jump and is consumed. For a negative key, the
                        // jump happens when no such press is pending and nothing is cleared.
                        int key=readParam();
                        jumpTarget=readShort();
                        if(key<0)
                        {
                            if(GameScreen.pressTicks[-key]!=0&&
                                    GameScreen.pressTicks[-key]<=GameScreen.baseTick)
                                break;
                            returnAddr=pc;
                            pc=jumpTarget;
                        }
                        else if(GameScreen.pressTicks[key]!=0&&
                                GameScreen.pressTicks[key]<=GameScreen.baseTick)
                        {
                            returnAddr=pc;
                            pc=jumpTarget;
                            GameScreen.pressTicks[key]=0;
                        }
                        break;
                    }
                case 17:
                    {
                        // Same scheme as the press event, using release ticks.
                        int key=readParam();
                        jumpTarget=readShort();
                        if(key<0)
                        {
                            if(GameScreen.releaseTicks[-key]!=0&&
                                    GameScreen.releaseTicks[-key]<=GameScreen.baseTick)
                                break;
                            returnAddr=pc;
                            pc=jumpTarget;
                        }
                        else if(GameScreen.releaseTicks[key]!=0&&
                                GameScreen.releaseTicks[key]<=GameScreen.baseTick)
                        {
                            returnAddr=pc;
                            pc=jumpTarget;
                            GameScreen.releaseTicks[key]=0;
                        }
                        break;
                    }
                case 19:
                    {
                        int minL=0,maxR=0,minT=0,maxB=0;
                        // Operands: group is the first frame, count the number of steps, step the
                        // frames per step, resetCount the ticks per step and mask which frames of
                        // the step to draw.
                        int group=readParam();
                        int count=readParam();
                        int step=readParam();
                        int init=0;
                        int resetCount=readParam();
                        // Switching group restarts at offset 0. For example, group 10, count 3,
                        // step 2, resetCount 4 shows frames 10-11 for four calls, then 12-13, then
                        // 14-15, then wraps to 10-11.
                        if(group!=lastGroup||repeatLeft<=0)
                        {
                            repeatLeft=resetCount;
                            if(group!=lastGroup)
                                animOffset=0;
                        }
                        int mask=readParam();
                        lastGroup=group;
                        int cur=animOffset+group;
                        // The offset advances only when the countdown hits exactly 0. A resetCount
                        // of 0 drives it to -1 on each call, so it never advances.
                        repeatLeft--;
                        if(repeatLeft==0)
                            animOffset+=step;
                        if(animOffset>=count*step)
                            animOffset=0;
                        // Bit k of mask draws frame cur+k. Bounds end as the union of the drawn
                        // frames, or all zero when no bit is set.
                        for(int k=0;k<step;k++)
                        {
                            if((mask&1)==1)
                            {
                                setFrame(cur);
                                draw();
                                if(init==0)
                                {
                                    minL=boundLeft;
                                    maxR=boundRight;
                                    minT=boundTop;
                                    maxB=boundBottom;
                                    init=1;
                                }
                                else
                                {
                                    if(minL>boundLeft)
                                        minL=boundLeft;
                                    if(maxR<boundRight)
                                        maxR=boundRight;
                                    if(minT>boundTop)
                                        minT=boundTop;
                                    if(maxB<boundBottom)
                                        maxB=boundBottom;
                                }
                            }
                            cur++;
                            mask>>=1;
                        }
                        boundLeft=minL;
                        boundRight=maxR;
                        boundTop=minT;
                        boundBottom=maxB;
                        return false;
                    }
                case 20:
                    // Call: only one return address is kept, so a call made before the previous
                    // one returns replaces it.
                    jumpTarget=readShort();
                    returnAddr=pc;
                    pc=jumpTarget;
                    break;
                case 21:
                    // Returning with no pending call ends the script.
                    if(returnAddr==-1)
                        return true;
                    pc=returnAddr;
                    returnAddr=-1;
                    break;
                case 22:
                    // Instructions 22-30 assign, adjust and compare variables. The first operand
                    // byte of 23-30 is always a slot. Arithmetic stores its result in acc, and
                    // comparisons set acc to 1 or 0.
                    acc=readParam();
                    break;
                case 23:
                    idx=scriptData[pc++];
                    acc=readVar(idx)-1;
                    writeVar(idx,acc);
                    break;
                case 24:
                    writeVar(scriptData[pc++],readParam());
                    break;
                case 25:
                    idx=scriptData[pc++];
                    acc=readVar(idx)+readParam();
                    writeVar(idx,acc);
                    break;
                case 26:
                    idx=scriptData[pc++];
                    acc=readVar(idx)-readParam();
                    writeVar(idx,acc);
                    break;
                case 27:
                    if(readVar(scriptData[pc++])<readParam())
                        acc=1;
                    else
                        acc=0;
                    break;
                case 28:
                    if(readVar(scriptData[pc++])>readParam())
                        acc=1;
                    else
                        acc=0;
                    break;
                case 29:
                    if(readVar(scriptData[pc++])==readParam())
                        acc=1;
                    else
                        acc=0;
                    break;
                case 30:
                    // Stores a full 16-bit value.
                    writeVar(scriptData[pc++],readShort());
                    break;
                case 31:
                    // Extended instruction: the next byte selects the operation, and its
                    // parameters still follow bit 5 of the opcode.
                    instruction=scriptData[pc++];
                    switch(instruction)
                    {
                        case 0:
                        {
                            // The parameter is read even when sound is off, so pc stays aligned
                            // with the next instruction.
                            int sndIdx=readParam();
                            if(!CGame.soundEnabled) break;
                            if(CGame.soundPlayer==null)
                                CGame.soundPlayer=new SoundPlayer(CGame.soundFiles);
                            CGame.soundPlayer.requestSound(sndIdx);
                            break;
                        }
                        case 1:
                            // Spawns a child at the given script address on layer 0.
                            spawn(readShort(),0);
                            break;
                        case 2:
                        {
                            // Discards every sprite, including this one, before loading, so the
                            // old table's memory can be released.
                            GameScreen.timeScale=2;
                            spriteCount=0;
                            sprites=new ScriptSprite[1];
                            sprites[0]=new ScriptSprite(0,0);
                            spriteOrder=null;
                            TileRenderer.cacheImage=null;
                            TileRenderer.cacheGraphics=null;
                            System.gc();
                            System.gc();
                            // Each resource is reloaded only when its name hash differs from the
                            // cached one. The font is re-initialised from the new sheet.
                            if(spriteSheetName!=null&&spriteSheetName.hashCode()!=cacheHashes[3])
                            {
                                frames=null;
                                System.gc();
                                frames=new SpriteSheet(spriteSheetName);
                                textRenderer.init(fontBaseChar,frames);
                                cacheHashes[3]=spriteSheetName.hashCode();
                            }
                            String mapName;
                            // With no map name, or "*", the map data shares the level's name.
                            if(mapDataName==null||mapDataName.equals("*"))
                                mapName=levelName;
                            else
                                mapName=mapDataName;
                            int h1=levelName.hashCode();
                            int h2=tileSetName.hashCode();
                            int h3=mapName.hashCode();
                            // A change in any of the level, tile set or map names reloads images
                            // and map data together.
                            if(h1!=cacheHashes[1]||h2!=cacheHashes[2]||h3!=cacheHashes[4])
                            {
                                TileMap.spriteImage=null;
                                TileMap.backImage=null;
                                System.gc();
                                TileMap.loadImage(levelName);
                                TileMap.extractPalette();
                                TileMap.createImage(1,h1,0);
                                if(TileMap.loadData(mapName,0,0))
                                    TileMap.updateCamera();
                                // The camera origin is the view centre, stored in fine units to
                                // match posX and posY.
                                TileMap.offsetX=TileMap.viewWidth>>1;
                                TileMap.offsetY=TileMap.viewHeight>>1;
                                TileMap.originX=TileMap.offsetX<<7;
                                TileMap.originY=TileMap.offsetY<<7;
                                TileMap.spriteSpan=TileMap.spriteImage.getWidth()/TileMap.cellWidth;
                                cacheHashes[1]=h1;
                                cacheHashes[4]=h3;
                                // A tile set named "*" means no background tile image, so its span
                                // and step are zero.
                                if(tileSetName.equals("*"))
                                {
                                    TileMap.tileSpan=0;
                                    TileMap.tileStep=0;
                                    cacheHashes[2]=h2;
                                }
                                else
                                {
                                    TileMap.loadImage(tileSetName);
                                    TileMap.restorePalette();
                                    System.gc();
                                    TileMap.createImage(0,h1,h2);
                                    TileMap.tileSpan=TileMap.backImage.getWidth()/TileMap.cellWidth;
                                    TileMap.tileStep=TileMap.tileSpan*TileMap.backImage.getHeight()/TileMap.cellHeight;
                                    cacheHashes[2]=h2;
                                }
                                // A sprite image only one pixel wide is dropped.
                                if(TileMap.spriteImage!=null&&TileMap.spriteImage.getWidth()==1)
                                    TileMap.spriteImage=null;
                            }
                            // The script number is read here while the old scriptData is still
                            // loaded. A failed load skips the rest.
                            int scriptNum=readParam();
                            if(scriptNum!=cacheHashes[0])
                            {
                                if(!ScriptSprite.loadScript(scriptNum,0)) break;
                                cacheHashes[0]=scriptNum;
                            }
                            TileRenderer.createCache();
                            // Rebuilding the table also sets spriteCount to 1, so the current
                            // update loop stops after this sprite.
                            initSpriteTable();
                            // The new sprite 0 always runs. Updating and drawing stay off until a
                            // camera instruction (65 or 82) re-enables them.
                            sprites[0].activityMode=-1;
                            TileMap.updateEnabled=false;
                            TileMap.drawEnabled=false;
                            return false;
                        }
                        case 3:
                            // Extended instructions 3, 4, 8 and 78 only store names. They take
                            // effect at the next extended instruction 2.
                            tileSetName=readString();
                            TileRenderer.dirty=true;
                            break;
                        case 4:
                            levelName=readString();
                            TileRenderer.dirty=true;
                            break;
                        case 5:
                            // Asks the game to exit and ends this script.
                            CGame.requestExit();
                            return true;
                        case 6:
                        {
                            int p1=readParam();
                            int p2=readShort();
                            // The large sortPasses forces a full depth sort this tick so the new
                            // layer is placed at once.
                            spawn(p2,p1*1000);
                            ScriptSprite.sortPasses=1000;
                            break;
                        }
                        case 7:
                        {
                            // Snaps y onto the surface of the cell under the sprite. This branch
                            // handles shaped cells: codes 1-4 in its own cell, or below it when it
                            // is on the last row.
                            if(groundCode<=4&&groundCode>0&&tileCode<64||tileCode<=4&&tileCode>0)
                            {
                                // snap is the target subY, using the same thresholds as isBlocked.
                                // For example, with tileH 16 and groundCode 2, subX 10 gives snap
                                // 5, so subY 3 moves down 2 pixels.
                                int snap=subX>>1;
                                int oldY=y;
                                switch(groundCode)
                                {
                                    case 1:
                                        if((tileCode==4||tileCode>=64)&&subY==tileH-1)
                                            snap=tileH;
                                        else
                                            snap+=tileH>>1;
                                        break;
                                    case 2: break;
                                    case 3:
                                        if((tileCode==2||tileCode>=64)&&subY==tileH-1)
                                            snap=tileH;
                                        else
                                            snap=tileH-snap-1;
                                        break;
                                    case 4:
                                        snap=(tileH>>1)-snap;
                                        break;
                                    default:
                                        snap=subY+1;
                                        if(tileCode==5) snap=subY;
                                        break;
                                }
                                // Adds snap-subY whole pixels in fine units. move(0,0) then
                                // re-derives y, bounds and cell.
                                yFine+=snap-subY<<7;
                                move(0,0);
                                lastY=-1;
                                break;
                            }
                            // Flat ground: skipped when y has not changed since the last flat
                            // snap.
                            if(y==lastY) break;
                            // Moves y to the nearest last-row pixel of a cell. With th 16, y 37
                            // becomes 31 and y 45 becomes 47.
                            int off=y-((y-(th>>1))/th*th+th-1);
                            yFine-=off<<7;
                            move(0,0);
                            lastY=y;
                            break;
                        }
                        case 8:
                            spriteSheetName=readString();
                            break;
                        case 9:
                            // Collision query. See isBlocked for the meaning of the mode.
                            acc=isBlocked(readParam());
                            break;
                        case 13:
                            TileRenderer.mode=scriptData[pc++];
                            break;
                        case 15:
                            idx=scriptData[pc++];
                            int ptr=readRawShort();
                            int offset=readParam();
                            // Reads a byte of script data at pointer plus offset into a variable.
                            // Extended instruction 16 writes a variable's low byte back.
                            writeVar(idx,scriptData[ptr+offset]);
                            break;
                        case 16:
                            idx=scriptData[pc++];
                            ptr=readRawShort();
                            offset=readParam();
                            scriptData[ptr+offset]=(byte)readVar(idx);
                            break;
                        case 17:
                            writeVar(scriptData[pc++],acc);
                            break;
                        case 18:
                            // The mode is a raw byte, not a parameter, so it cannot come from a
                            // variable.
                            activityMode=scriptData[pc++];
                            break;
                        case 19:
                            moveMode=readParam();
                            // Modes 1-3 lay out a screen-space grid centred in the view and in a
                            // 128-pixel-high area. With viewWidth 176, mode 3 gives 11-pixel cells,
                            // screenOffsetX 5 and screenOffsetY 4. The locals tw and th are updated
                            // too because execute cached them.
                            switch(moveMode)
                            {
                                case 0:
                                    tw=tileW=TileMap.cellWidth;
                                    th=tileH=TileMap.cellHeight;
                                    screenOffsetX=0;
                                    screenOffsetY=0;
                                    break;
                                case 1:
                                    tw=tileW=TileMap.viewWidth>>3;
                                    th=tileH=16;
                                    screenOffsetX=(TileMap.viewWidth-(tileW<<3))>>1;
                                    screenOffsetY=(128-(tileH<<3))>>1;
                                    break;
                                case 2:
                                    tw=tileW=TileMap.viewWidth>>4;
                                    th=tileH=8;
                                    screenOffsetX=(TileMap.viewWidth-(tileW<<4))>>1;
                                    screenOffsetY=(128-(tileH<<4))>>1;
                                    break;
                                case 3:
                                    tw=tileW=TileMap.viewWidth/15;
                                    th=tileH=8;
                                    screenOffsetX=(TileMap.viewWidth-tileW*15)>>1;
                                    screenOffsetY=(128-tileH*15)>>1;
                                    break;
                                default: break;
                            }
                            break;
                        case 20:
                        {
                            // Primitive with one parameter, reduced by 2. Type and flags are read
                            // last because arguments are evaluated left to right, and -9999 fills
                            // the unused parameters.
                            int p1=readParam()-2;
                            emitCommand(readParam(),readParam(),
                                    p1,-9999,-9999);
                            // Resetting fine position to the current pixel drops any sub-pixel
                            // remainder before later moves.
                            xFine=x<<7;
                            yFine=y<<7;
                            break;
                        }
                        case 21:
                        {
                            int p1=readParam()-2;
                            int p2=readParam();
                            emitCommand(readParam(),readParam(),
                                    p1,p2,-9999);
                            xFine=x<<7;
                            yFine=y<<7;
                            break;
                        }
                        case 22:
                        {
                            int p1=readParam();
                            int p2=readParam();
                            int p3=readParam();
                            emitCommand(readParam(),readParam(),
                                    p1,p2,p3);
                            xFine=x<<7;
                            yFine=y<<7;
                            break;
                        }
                        case 23:
                            // Random value in 0..bound-1. The sign bit is masked off first, and
                            // the bound must be positive.
                            writeVar(scriptData[pc++],(random.nextInt()&0x7FFFFFFF)%readParam());
                            break;
                        case 24:
                            // Sets acc to 1 with a chance of about one in the bound, since a zero
                            // remainder occurs for either sign.
                            if(random.nextInt()%readParam()==0)
                                acc=1;
                            else
                                acc=0;
                            break;
                        case 25:
                            // Extended instructions 25 and 26 expose the sprite's cell
                            // coordinates.
                            writeVar(scriptData[pc++],tileX);
                            break;
                        case 26:
                            writeVar(scriptData[pc++],tileY);
                            break;
                        case 30:
                            // View size and frame delay are set from three 16-bit operands.
                            TileMap.viewWidth=readShort();
                            TileMap.viewHeight=readShort();
                            GameScreen.frameDelay=readShort();
                            break;
                        case 31:
                            // Binds all 60 keys, reading one parameter per key in order.
                            for(idx=0;idx<60;idx++)
                                GameScreen.bindKey(idx,readParam());
                            break;
                        case 35:
                            GameScreen.clearKeyStates();
                            break;
                        case 36:
                            fontBaseChar=readShort();
                            break;
                        case 40:
                            idx=scriptData[pc++];
                            int p1=readParam()*2;
                            // Entry n occupies bytes 2n and 2n+1, little-endian, with a signed
                            // high byte. For example, 3 reads bytes 6 and 7.
                            writeVar(idx,(dataTable[p1]&0xFF)+(dataTable[p1+1]<<8));
                            break;
                        case 42:
                            idx=scriptData[pc++];
                            writeVar(idx,readVar(idx)*readParam());
                            break;
                        case 43:
                        {
                            idx=scriptData[pc++];
                            int div=readParam();
                            // Division by zero leaves the variable unchanged. Otherwise the
                            // quotient truncates toward zero.
                            if(div==0)
                                break;
                            writeVar(idx,readVar(idx)/div);
                            break;
                        }
                        case 45:
                            if(readParam()==0)
                                CGame.soundEnabled=false;
                            else
                                CGame.soundEnabled=true;
                            break;
                        case 46:
                            if(readParam()==0)
                                CGame.musicEnabled=false;
                            else
                                CGame.musicEnabled=true;
                            break;
                        case 47:
                        {
                            p1=readParam();
                            int p2=readShort();
                            // Passes the mode and duration to vibrate, which also requires music
                            // to be on.
                            vibrate(p1,p2);
                            break;
                        }
                        case 48:
                            acc=0;
                            if(CGame.vibrationSupported)
                                acc=1;
                            break;
                        case 58:
                            // Re-centres horizontally in the current cell and forces bounds to be
                            // recomputed.
                            frameIndex=-1;
                            subX=tw>>1;
                            x=tileX*tw+subX;
                            xFine=x<<7;
                            updateGround();
                            break;
                        case 59:
                            // Camera limits in fine units. The minimum adds the half-view offset
                            // and the maximum subtracts it. With 16-pixel cells and offsetX 88, a
                            // value of 2 gives 120<<7.
                            TileMap.minCamX=(readParam()*TileMap.cellWidth+TileMap.offsetX)<<7;
                            break;
                        case 60:
                            TileMap.maxCamX=(readParam()*TileMap.cellWidth-TileMap.offsetX)<<7;
                            break;
                        case 61:
                            TileMap.minCamY=(readParam()*TileMap.cellHeight+TileMap.offsetY)<<7;
                            break;
                        case 62:
                            TileMap.maxCamY=(readParam()*TileMap.cellHeight-TileMap.offsetY)<<7;
                            break;
                        case 65:
                        {
                            int px=readParam();
                            int py=readParam();
                            // Jumps the camera to a cell without easing. Clamping, zeroed deltas
                            // and a direct scroll update place it at once, and cameraDirty
                            // schedules the redraw.
                            TileMap.targetPosX=px*TileMap.cellWidth<<7;
                            TileMap.targetPosY=py*TileMap.cellHeight<<7;
                            TileMap.clampCamera();
                            TileMap.posX=TileMap.targetPosX;
                            TileMap.posY=TileMap.targetPosY;
                            TileMap.deltaX=0;
                            TileMap.deltaY=0;
                            TileMap.scrollX=TileMap.posX-TileMap.originX>>7;
                            TileMap.scrollY=TileMap.posY-TileMap.originY>>7;
                            TileMap.updateEnabled=true;
                            cameraDirty=true;
                            break;
                        }
                        case 68:
                        {
                            int fr=readParam();
                            if(fr!=-1)
                                setFrame(fr);
                            acc=0;
                            targetIndex=-1;
                            // Same overlap test as instruction 8, but only against the parent. A
                            // hit targets the parent for slots 128 and up.
                            if(sprites[parentIndex]!=null&&!sprites[parentIndex].dead&&
                                    sprites[parentIndex].boundLeft<=boundRight&&
                                    sprites[parentIndex].boundRight>=boundLeft&&
                                    sprites[parentIndex].boundTop<=boundBottom&&
                                    sprites[parentIndex].boundBottom>=boundTop)
                            {
                                acc=1;
                                targetIndex=parentIndex;
                            }
                            break;
                        }
                        case 72:
                            idx=scriptData[pc++];
                            // Bitwise AND into a variable, also kept in acc.
                            acc=readVar(idx)&readParam();
                            writeVar(idx,acc);
                            break;
                        case 78:
                            mapDataName=readString();
                            break;
                        case 79:
                            // Only the low 8 bits are added, and several sprites' requests
                            // accumulate within a tick.
                            ScriptSprite.sortPasses+=readParam()&0xFF;
                            break;
                        case 80:
                            // Sets the activity region in cells. With activityMode -2 it is not
                            // overwritten by later ticks.
                            prevLeft=readParam()*TileMap.cellWidth;
                            prevRight=readParam()*TileMap.cellWidth;
                            prevTop=readParam()*TileMap.cellHeight;
                            prevBottom=readParam()*TileMap.cellHeight;
                            break;
                        case 81:
                            // Reports whether the last draw by this sprite was visible.
                            acc=visibleFlag;
                            break;
                        case 82:
                            TileMap.targetPosX=x<<7;
                            // Follows the sprite with the view target 40 pixels above it. In other
                            // renderer modes only the target is set here.
                            TileMap.targetPosY=(y-40)<<7;
                            TileMap.clampCamera();
                            if(TileRenderer.mode==1)
                            {
                                // In renderer mode 1, a move larger than the aligned step, or a
                                // dirty renderer, scrolls at once and schedules a redraw. Smaller
                                // moves update the position only.
                                if(Math.abs(TileMap.posX-TileMap.targetPosX)>TileMap.alignedX<<7||
                                        Math.abs(TileMap.posY-TileMap.targetPosY)>TileMap.alignedY<<7||
                                        TileRenderer.dirty)
                                {
                                    TileMap.posX=TileMap.targetPosX;
                                    TileMap.posY=TileMap.targetPosY;
                                    TileMap.scrollX=TileMap.posX-TileMap.originX>>7;
                                    TileMap.scrollY=TileMap.posY-TileMap.originY>>7;
                                    cameraDirty=true;
                                }
                                else
                                {
                                    TileMap.posX=TileMap.targetPosX;
                                    TileMap.posY=TileMap.targetPosY;
                                }
                            }
                            TileMap.updateEnabled=true;
                            break;
                        case 91:
                            // The last pressed key goes to both acc and the variable.
                            acc=GameScreen.lastPressedKey;
                            writeVar(scriptData[pc++],acc);
                            break;
                    }
            }
        }
    }
    //</editor-fold>
}
