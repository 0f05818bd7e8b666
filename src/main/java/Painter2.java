/*
 * Draws the game's particle and screen effects for a 240 x 320 screen: rays closing on a point,
 * flame particles in three slots, four-armed sparks, full-screen transitions (solid fill, fade,
 * shrinking circle, tiled ring wipes), rising bubbles, drifting clouds, bullet streaks in a strip,
 * and an elliptical alpha fade for an image. Each effect keeps its state in arrays that start null
 * and are built lazily on first use. They are dropped by the matching clear or reset call where
 * there is one, and rays, sparks and transition types 0 to 3 also drop them when they finish. Most
 * draw methods both render and advance one frame, but sparks split this between updateSparks and
 * drawSparks, and startRays or startSparks must run before their draw does anything. Integer roots
 * come from tableSqrt over the squareTable the constructor fills, and one static Random feeds
 * randomInt and randomRange.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter2
{
    /**
     * Supplies engine, which loads and draws the bubble, cloud and bullet images; the other
     * effects draw straight to the Graphics passed in.
     */
    private GameCanvas context;
    
    // per ray: [1] distance from the centre, [2] inward step, [3] length,
    // [4] length decay in percent, [5]/[6] direction, [7] start radius
    private int[][] rays;
    /**
     * All rays of one burst share a single color, picked by the rayColorIndex that startRays
     * stores.
     */
    private int[] rayColors;
    private int rayStartRadius;
    private int rayRadiusSpread;
    private int rayBaseLength;
    private int rayLengthSpread;
    private int rayStep;
    private int rayFade;
    /**
     * Point the rays converge on, read on every drawRays call, so it can move during a burst.
     */
    private int offsetX;
    private int offsetY;
    private int rayColorIndex;

    /**
     * Indexed by the decimal digits given to drawFlames, so those digits must stay within 0 to 5.
     */
    private int[] flameColors;
    /**
     * Life lost per frame; a particle spawns with 196 to 255, so it is drawn at most five times
     * (255, 195, 135, 75, 15) before removal.
     */
    private int flameLifeStep;
    private int flameJitter;
    private int flameSpawnAlpha;
    private int flameRadiusBase;
    private int flameRadiusRange;
    private int flameRiseBase;
    private int flameRiseRange;
    private int flameOffsetX;
    private int flameOffsetY;
    /**
     * flames[slot][index]: [0] remaining life used as alpha, [1]/[2] position, [3]/[4] velocity
     * per frame, [5] flameColors index; null entries are free.
     */
    private int[][][] flames;
    /**
     * Next write position in each slot's ring; new particles overwrite whatever sits there, so
     * when the ring is full the oldest live particles are dropped.
     */
    private int[] flameNextIndex;

    /**
     * Spark velocities are stored as hundredths of a pixel per frame; updateSparks divides by this
     * scale before moving.
     */
    private int sparkSpeedScale;
    /**
     * Per spark: [0]/[1] position relative to the point drawSparks receives, [2]/[3] velocity in
     * hundredths, [4]/[5] deceleration added to the velocity each frame, [6] lifetime in frames,
     * [7] age, [8] ARGB color. A null entry is a finished spark.
     */
    private int[][] sparks;
    /**
     * Makes the first updateSparks after startSparks skip moving, so the starting positions are
     * drawn once.
     */
    private boolean sparksJustStarted;
    private int sparkMaxAlpha;
    private int sparkMinAlpha;
    /**
     * Alpha lost per pixel along a star arm in drawSparks; 255 minus it is also the mask applied
     * to the spark alpha there.
     */
    private int sparkGlowStep;
    private int sparkColorIndex;
    private int[] sparkColors;
    /**
     * Number of final frames over which a spark's alpha is scaled down to zero.
     */
    private int sparkFadeThreshold;
    /**
     * Percent of the core alpha given to the colored glow beside the white core.
     */
    private int glowScalePercent;

    /**
     * drawSparks draws only while this is 1, the value set by the constructor.
     */
    private byte renderMode;
    /**
     * Frame counter shared by all transition types; resetFade zeroes it.
     */
    private int animTick;
    /**
     * Half-width, in ramp steps, of the soft edge of the type 3 circle.
     */
    private int fadeRadius;
    /**
     * Alpha change per frame for transition types 1 and 2.
     */
    private int fadeStep;
    /**
     * Only the RGB part is used, except by type 0, which fills with the whole ARGB value.
     */
    private int fadeColor;
    /**
     * Scratch pixels kept across frames: one 240 x 17 strip for types 0 to 2, one 120 x 160
     * quarter for type 3; it is reallocated whenever its size does not match the type being drawn.
     */
    private int[] pixelBuffer;
    private int[] rotatedBuffer;
    /**
     * Alpha ramp for type 3, indexed by squared distance from the screen centre scaled to 0..199.
     */
    private int[] ringRamp;
    private int tileSize;
    private int ringWidth;
    /**
     * Grows by 20 each frame of type 4 or 5; every tileSize (16) of it brings one more ring of
     * tiles into play.
     */
    private int ringProgress;
    /**
     * One tileSize x tileSize ARGB image per ring of tiles, shared by every tile at that ring
     * distance.
     */
    private int[][] ringTiles;
    /**
     * Frames each ring has animated so far; a ring is complete at rampLength + ringWidth.
     */
    private int[] ringTileProgress;

    /**
     * The screen is filled with this many horizontal strips, so the fill buffer only needs one
     * strip of pixels.
     */
    private int stripCount;
    private int reserved;

    /**
     * Per bubble: [0] x, [1] y, [2] horizontal drift, [4] rise per frame, [6] bubbleImages index;
     * y at or below 0 marks a bubble for respawn.
     */
    private short[][] bubbles;
    private Image[] bubbleImages;

    /**
     * Per cloud: [0]/[1] position, [2]/[3] velocity added on each call.
     */
    private short[][] cloudPositions;
    private Image[] cloudImages;

    /**
     * bullets[slot][index]: [0] frame index into bulletImages[0], [1]/[2] position, [3]/[4]
     * velocity; null entries are free.
     */
    private int[][][] bullets;
    private int[] bulletNextIndex;
    /**
     * Frame 0 is the loaded image; frames 1 to 3 are copies that get more transparent with each
     * frame.
     */
    private Image[][] bulletImages;

    private int bulletsPerShot;
    /**
     * Distance beyond the strip at which bullets spawn and are removed.
     */
    private int bulletMargin;
    private int bulletSpeedBase;
    private int bulletSpeedRange;
    /**
     * The eight transform codes in MIDP Sprite numbering: the plain form and the three rotations,
     * then the mirror and its three rotations.
     */
    public static byte[] transformCodes = {0, 5, 3, 6, 2, 7, 1, 4};

    private int sqrtStep;
    private int sqrtMax;
    private int[] squareTable;
    
    /**
     * One generator shared by all instances through randomInt and randomRange.
     */
    private static Random random = new Random();

    public Painter2(GameCanvas context)
    {
	this.rays = null;
	this.rayColors = new int[]{261375, 8670975, 16766979, 16718595};
	this.rayStartRadius = 100;
	this.rayRadiusSpread = 40;
	this.rayBaseLength = 100;
	this.rayLengthSpread = 70;
	this.rayStep = 20;
	this.rayFade = 20;
	this.offsetX = 0;
	this.offsetY = 0;
	this.rayColorIndex = 0;

	this.flameColors = new int[]{0, 16729156, 4521796, 16777028, 4474111, 16729343};
	this.flameLifeStep = 60;
	this.flameJitter = 30;
	this.flameSpawnAlpha = 60;
	this.flameRadiusBase = 7;
	this.flameRadiusRange = 4;
	this.flameRiseBase = 2;
	this.flameRiseRange = 1;
	this.flameOffsetX = 0;
	this.flameOffsetY = 0;
	this.flames = new int[3][][];
	this.flameNextIndex = new int[3];

	this.sparkSpeedScale = 100;
	this.sparks = null;
	this.sparksJustStarted = false;
	this.sparkMaxAlpha = 255;
	this.sparkMinAlpha = 100;
	this.sparkGlowStep = 50;
	this.sparkColorIndex = 0;
	this.sparkColors = new int[]{16777215, 16777215, 16777130, 2237183, 16751001, 12320699, 11206655, 16751103};
	this.sparkFadeThreshold = 10;
	this.glowScalePercent = 70;

	this.renderMode = 1;
	this.animTick = 0;
	this.fadeRadius = 20;
	this.fadeStep = 5;
	this.fadeColor = -2013265920;
	this.pixelBuffer = null;
	this.rotatedBuffer = null;
	this.ringRamp = null;
	this.tileSize = 16;
	this.ringWidth = 4;
	this.ringProgress = 0;

	this.stripCount = 20;
	this.reserved = 0;

	this.cloudImages = null;

	this.bulletsPerShot = 3;
	this.bulletMargin = 50;
	this.bulletSpeedBase = 50;
	this.bulletSpeedRange = 10;

	this.sqrtStep = 5;
	this.sqrtMax = 300;
	this.squareTable = null;
	// Must run after sqrtStep and sqrtMax are set, since the table size and entries come from
	// them; every tableSqrt call depends on the table.
	this.initSquareTable();
	
	this.context = context;
    }
    
    public final void startRays(int ignored, int colorIndex)
    {
	// Rays are built only when none are running, so a call during a burst changes nothing, not
	// even the color.
	if (this.rays == null)
	{
	    this.rays = new int[20][8];
	    for (byte ray = 0; ray < this.rays.length; ray++)
	    {
		// Start radius is 100 plus 0..39 minus 20, giving 80 to 119; the length below is 100 plus
		// 0..69 minus 35, giving 65 to 134.
		this.rays[ray][7] = this.rayStartRadius + randomInt(this.rayRadiusSpread) - (this.rayRadiusSpread / 2);
		// A ray starts at its full radius and moves inward toward the offset.
		this.rays[ray][1] = this.rays[ray][7];
		this.rays[ray][2] = this.rayStep;
		this.rays[ray][3] = this.rayBaseLength + randomInt(this.rayLengthSpread) - (this.rayLengthSpread / 2);
		this.rays[ray][4] = this.rayFade;
		// Direction is x in -r..r-1 and y = ±root of r² - x², so (x, y) lies close to the circle
		// of radius r: r = 100 and x = 60 give y = ±80.
		this.rays[ray][5] = randomInt(this.rays[ray][7] * 2) - this.rays[ray][7];
		this.rays[ray][6] = (randomInt(2) == 0 ? 1 : -1) * this.tableSqrt(this.rays[ray][7] * this.rays[ray][7] - this.rays[ray][5] * this.rays[ray][5], 0);
	    }
	    this.rayColorIndex = colorIndex;
	}
    }
    
    public final void setOffset(int x, int y)
    {
	this.offsetX = x;
	this.offsetY = y;
    }
    
    public final boolean drawRays(Graphics g)
    {
	// With no burst running this reports finished at once; otherwise it returns true and drops the
	// rays only after every length is at or below zero.
	if (this.rays == null)
	    return true;
	
	boolean done = true;
	
	for (byte ray = 0; ray < this.rays.length; ray++)
	{
	    g.setColor(this.rayColors[this.rayColorIndex]);
	    // A point at distance d from the offset lies at offset + d·(x, y)/r, so the line runs from
	    // distance [1] out to [1] + [3].
	    g.drawLine(this.offsetX + ((this.rays[ray][1] * this.rays[ray][5]) / this.rays[ray][7]),
			this.offsetY + ((this.rays[ray][1] * this.rays[ray][6]) / this.rays[ray][7]),
			this.offsetX + (((this.rays[ray][1] + this.rays[ray][3]) * this.rays[ray][5]) / this.rays[ray][7]),
			this.offsetY + (((this.rays[ray][1] + this.rays[ray][3]) * this.rays[ray][6]) / this.rays[ray][7]));
	}
	
	for (byte ray = 0; ray < this.rays.length; ray++)
	{
	    // A ray already at the centre shrinks by its step instead of moving.
	    if (this.rays[ray][1] == 0)
	    {
	    	this.rays[ray][3] -= this.rays[ray][2];
	    	if (this.rays[ray][3] < 0)
	    	    this.rays[ray][3] = 0;
	    }
	    
	    if (this.rays[ray][1] > 0)
	    {
	    	this.rays[ray][1] -= this.rays[ray][2];
	    	
	    	// On overshoot the surplus is taken off the length, so the far end keeps its speed:
	    	// distance 10 with step 20 gives distance 0 and a length 10 shorter.
	    	if (this.rays[ray][1] < 0)
	    	{
	    	    this.rays[ray][3] += this.rays[ray][1];
	    	    this.rays[ray][1] = 0;
	    	}
	    }
	    
	    if (this.rays[ray][3] > 0)
	    {
	    	// 20 percent decay with integer division, so any length reaches 0 in a finite number
	    	// of frames: 100 becomes 80, 4 becomes 3, 1 becomes 0.
	    	this.rays[ray][3] = this.rays[ray][3] * (100 - this.rays[ray][4]) / 100;
	    	done = false;
	    }
	}
	
	if (done)
	    this.rays = null;
	
	return done;
    }
    
    // colorDigits holds up to two flame color indices as decimal digits
    public final void drawFlames(int colorDigits, int count, int slot, Graphics g)
    {
	// Draws one slot's particles, ages and moves them, then spawns count new ones around the flame
	// offset; with no digits nothing happens at all, not even aging.
	if (colorDigits == 0)
	    return;
	
	int alpha = 0;
	
	int[] pixels = new int[9];
	
	// Examples: 35 gives colors 5 and 3; 30 gives 3 and 3; 5 gives 5 and 5.
	int[] colorChoices = {colorDigits % 10, colorDigits / 10};
	if (colorChoices[0] == 0)
	    colorChoices[0] = colorChoices[1];
	else if (colorChoices[1] == 0)
	    colorChoices[1] = colorChoices[0];
	
	// Ring size is fixed by the count of this slot's first call: count 4 gives 4·255/60 + 10 = 27
	// entries, and later counts do not resize it.
	if (this.flames[slot] == null)
	    this.flames[slot] = new int[count * 255 / this.flameLifeStep + 10][];

	for (int index = 0; index < this.flames[slot].length; index++)
	{
	    if (this.flames[slot][index] == null)
		continue;
	    
	    // The drawn alpha jitters by -30 to +29 each frame, while the life in [0] is left
	    // unchanged here.
	    alpha = this.flames[slot][index][0] + randomInt(this.flameJitter * 2) - this.flameJitter;
	    if (alpha > 255)
		alpha = 255;
	    
	    // 3x3 particle: white centre, colored and fainter edges
	    for (int row = 0; row < 3; row++)
	    {
		for (int col = 0; col < 3; col++)
		{
		    int pixel = row * 3 + col;
		    
		    // Edge pixels lose 70 and corner pixels 140 of alpha, clamped at 0, so the block fades
		    // outward from its white centre.
		    int pixelAlpha = alpha - ((col == 1 ? 0 : 70) + (row == 1 ? 0 : 70));
		    if (pixelAlpha < 0)
			pixelAlpha = 0;
		    
		    if (pixel == 3 * 3 / 2)
			pixels[pixel] = 16777215 | pixelAlpha << 24;
		    else
			pixels[pixel] = pixelAlpha << 24 
			| this.flameColors[this.flames[slot][index][5]];
		}
	    }
	    
	    // Shifted by one pixel so the 3x3 block is centred on the particle.
	    g.drawRGB(pixels, 0, 3,
		this.flames[slot][index][1] - 1, this.flames[slot][index][2] - 1, 3, 3, true);
	}
	
	for (int index = 0; index < this.flames[slot].length; index++)
	{
	    if (this.flames[slot][index] == null)
	    	continue;
	    
	    // Aging comes after drawing, so a particle is first shown at its spawn alpha; spawning
	    // comes last, so new particles first appear on the next call.
	    this.flames[slot][index][0] -= this.flameLifeStep;
	    if (this.flames[slot][index][0] <= 0)
	    {
	        this.flames[slot][index] = null;
	        continue;
	    }
	    
	    this.flames[slot][index][1] += this.flames[slot][index][3];
	    this.flames[slot][index][2] += this.flames[slot][index][4];
	}
	
	for (int spawned = 0; spawned < count; spawned++)
	{
	    this.flames[slot][this.flameNextIndex[slot]] = new int[6];
	    
	    alpha = 255 - randomInt(this.flameSpawnAlpha);
	    
	    // Radius is 7 plus 0..3 minus 2, giving 5 to 8; the rise is always 2, since randomInt(1)
	    // is 0 and 1/2 is 0.
	    int radius = this.flameRadiusBase + randomInt(this.flameRadiusRange) - (this.flameRadiusRange / 2);
	    int speed = this.flameRiseBase + randomInt(this.flameRiseRange) - (this.flameRiseRange / 2);
	    int dx = randomInt(radius * 2) - radius;
	    // (dx, dy) lies close to the circle of that radius and the velocity is speed·(dx,
	    // dy)/radius, so particles fly outward: radius 5 and dx 3 give dy = ±3 (tableSqrt(16, 1) =
	    // 3) and velocity (1, ±1).
	    int dy = ((randomInt(2) == 0 ? 1 : -1) * this.tableSqrt(radius * radius - dx * dx, 1));
	    
	    this.flames[slot][this.flameNextIndex[slot]][0] = alpha;

	    this.flames[slot][this.flameNextIndex[slot]][1] = dx + this.flameOffsetX;
	    this.flames[slot][this.flameNextIndex[slot]][2] = dy + this.flameOffsetY;
	    this.flames[slot][this.flameNextIndex[slot]][3] = speed * dx / radius;
	    this.flames[slot][this.flameNextIndex[slot]][4] = speed * dy / radius;
	    
	    this.flames[slot][this.flameNextIndex[slot]][5] = colorChoices[randomInt(colorChoices.length)];
	    
	    this.flameNextIndex[slot]++;
	    if (this.flameNextIndex[slot] >= this.flames[slot].length)
	    	this.flameNextIndex[slot] = 0;
	}
    }
    
    public final void setFlameOffset(int x, int y)
    {
	this.flameOffsetX = x;
	this.flameOffsetY = y;
    }
    
    public final void startSparks(int x, int y, int type, int colorIndex)
    {
	this.sparks = null;
	this.sparkColorIndex = colorIndex;
	
	// Replaces any running burst with 25 new sparks, filled field by field.
	this.sparks = new int[8 * 3 + 1][12];
	
	// Speeds are 800 to 1000 hundredths; field 2 multiplies by the start offset and halves, so
	// offset 3 and speed 900 give 1350, that is 13 pixels per frame.
	int minSpeedX = 8 * this.sparkSpeedScale;
	int maxSpeedX = 10 * this.sparkSpeedScale;
	int minSpeedY = 8 * this.sparkSpeedScale;
	int maxSpeedY = 10 * this.sparkSpeedScale;
	
	for (int spark = 0; spark < this.sparks.length; spark++)
	{
	    for (int field = 0; field < this.sparks[spark].length; field++)
	    {
		switch (field)
		{
		case 0:
		    this.sparks[spark][0] = randomRange(-5, 5);
		    break;
		case 1:
		    this.sparks[spark][1] = randomRange(-5, 5);
		    // Moves a spark that starts at (0, 0) to (-1, -1).
		    if ((this.sparks[spark][0] == 0) && (this.sparks[spark][1] == 0))
		    {
			this.sparks[spark][0] = -1;
			this.sparks[spark][1] = -1;
		    }
		    break;
		case 2:
		    this.sparks[spark][2] = this.sparks[spark][0]
				* randomRange(minSpeedX, maxSpeedX) / 2;
		    break;
		case 3:
		    this.sparks[spark][3] = this.sparks[spark][1]
				* randomRange(minSpeedY, maxSpeedY) / 2;
		    break;
		case 4:
		    // abs(p)/(-p) is minus the sign of p, so deceleration opposes the motion: offset 3
		    // gives -1400 to -1600, and offset 0 gives 0.
		    this.sparks[spark][4] = Math.abs(this.sparks[spark][0])
				/ (this.sparks[spark][0] == 0 ? 1
					: -this.sparks[spark][0]) * randomRange(1400, 1600);
		    break;
		case 5:
		    this.sparks[spark][5] = Math.abs(this.sparks[spark][1])
				/ (this.sparks[spark][1] == 0 ? 1
					: -this.sparks[spark][1]) * randomRange(1400, 1600);
		    break;
		case 6:
		    this.sparks[spark][6] = randomRange(10, 20);
		    break;
		case 7:
		    this.sparks[spark][7] = 0;
		    break;
		case 8:
		    // Adding the shifted alpha works because every sparkColors entry fits in 24 bits.
		    this.sparks[spark][8] = this.sparkColors[this.sparkColorIndex]
				+ (randomRange(this.sparkMinAlpha, this.sparkMaxAlpha) << 24);
		    break;
		case 9:
		    this.sparks[spark][9] = 0;
		    break;
		case 10:
		    this.sparks[spark][10] = randomRange(1, 3);
		    break;
		case 11:
		    this.sparks[spark][11] = randomRange(0, 2);
		    break;
		}
	    }
	}
	
	this.sparksJustStarted = true;
    }
    
    public final void updateSparks()
    {
	// Advances each live spark one frame. The array is set to null only when a pass finds every
	// entry already null, so the frame after the last spark dies still sees it.
	int emptyCount = 0;
	
	if (this.sparks == null)
	    return;
	
	if (this.sparksJustStarted)
	{
	    this.sparksJustStarted = false;
	    return;
	}
	
	for (int spark = 0; spark < this.sparks.length; spark++)
	{
	    if (this.sparks[spark] == null)
	    {
		emptyCount++;
		continue;
	    }
	    
	    this.sparks[spark][7]++;
	    // A spark moves while its age stays within its lifetime, so a lifetime of 10 gives 10
	    // moved frames.
	    if (this.sparks[spark][7] > this.sparks[spark][6])
	    {
	    	this.sparks[spark] = null;
	    	continue;
	    }
	    
	    this.sparks[spark][0] += this.sparks[spark][2] / this.sparkSpeedScale;
	    this.sparks[spark][1] += this.sparks[spark][3] / this.sparkSpeedScale;
	  
	    // decelerate, but never reverse the direction of travel
	    if (this.sparks[spark][2] != 0)
	    {
	    	// When deceleration would stop or reverse a spark, its velocity is pinned at 100 in
	    	// the old direction, one pixel per frame: 1350 - 1500 = -150 becomes 100, and it stays
	    	// 100 on every later frame.
	    	int speed = this.sparks[spark][2] + this.sparks[spark][4];
	    	int sign = Math.abs(this.sparks[spark][2]) / this.sparks[spark][2];
	    	if ((speed == 0) || (Math.abs(speed) / speed != sign))
	    		speed = sign * 100;
	    	
	    	this.sparks[spark][2] = speed;
	    }
	    if (this.sparks[spark][3] != 0)
	    {
	    	int speed = this.sparks[spark][3] + this.sparks[spark][5];
	    	int sign = Math.abs(this.sparks[spark][3]) / this.sparks[spark][3];
	    	if ((speed == 0) || (Math.abs(speed) / speed != sign))
	    		speed = sign * 100;

	    	this.sparks[spark][3] = speed;
	    }
	  
	    // Alpha is drawn again from 100 to 255 every frame, which makes the spark flicker.
	    this.sparks[spark][8] = (this.sparks[spark][8] & 0xFFFFFF)
	    + (randomRange(this.sparkMinAlpha, this.sparkMaxAlpha) << 24);
	    if (this.sparks[spark][6] - this.sparks[spark][7] > this.sparkFadeThreshold)
	    	continue;
	    
	    // In the last 10 frames alpha is scaled by frames left over 10: alpha 200 with 5 frames
	    // left becomes 100. The shift applies after the division.
	    int alpha = (this.sparks[spark][8] >>> 24)
	    * (this.sparks[spark][6] - this.sparks[spark][7])
	    / this.sparkFadeThreshold << 24;
	    this.sparks[spark][8] = (this.sparks[spark][8] & 0xFFFFFF) + alpha;
	}
	
	if (emptyCount == this.sparks.length)
	    this.sparks = null;
    }
    
    public final boolean drawSparks(int x, int y, Graphics g)
    {
	// Returns true only when no sparks exist; otherwise each live spark is drawn as a core pixel
	// with four arms, and the result is false.
	if (this.sparks == null)
	    return true;
	
	if (this.renderMode == 1)
	{
	    for (int spark = 0; spark < this.sparks.length; spark++)
	    {
		if (this.sparks[spark] == null)
		    continue;
		
		int[] alphas = new int[3];
		// Alpha 255 masks to 205, the glow to 143 and the faint glow to 93, which makes an arm 5
		// rows by 4 columns; the white column then runs 205, 155, 105, 55, 5 from the bottom up.
		alphas[0] = (this.sparks[spark][8] >> 24) & (255 - this.sparkGlowStep);
		alphas[1] = (alphas[0] * this.glowScalePercent) / 100;
		alphas[2] = alphas[1] - this.sparkGlowStep;
		
		int rows = alphas[0] / this.sparkGlowStep + 1;
		int cols = alphas[1] / this.sparkGlowStep + 2;
		
		int[] arm = new int[rows * cols];
		int[] rotated = new int[rows * cols];
		
		// one arm of the star: white core in the last column
		for (int row = rows - 1; row >= 0; row--)
		    arm[row * cols + cols - 1]
		    = 16777215
		    + ((alphas[0]
		        - (rows - 1 - row) * this.sparkGlowStep) << 24);
		
		// colored glow next to the core
		int steps = alphas[1] / this.sparkGlowStep;
		// The colored column starts at the bottom row and fades upward: with the numbers above,
		// 143, 93 and 43.
		for (int step = steps, col = cols - 2, row = rows - 1; (step >= 0) && (row >= 0); step--, row--)
		    arm[row * cols + col]
		    = (this.sparks[spark][8] & 0xFFFFFF)
		    + ((alphas[1]
		          - (steps - step)
		          * this.sparkGlowStep) << 24);
		
		// fainter glow along the bottom row
		for (int step = steps, col = cols - 3, row = rows - 1; (step >= 0) && (col >= 0); step--, col--)
		    arm[row * cols + col]
		    = (this.sparks[spark][8] & 0xFFFFFF)
		    + ((alphas[2]
		          - (steps - step)
		          * this.sparkGlowStep) << 24);
		
	  	// White core at the spark position, carrying the spark's alpha.
	  	g.drawRGB(new int[]{16777215
	  	    + ((this.sparks[spark][8] >>> 24) << 24)},
	  	    0, 1, this.sparks[spark][0] + x, this.sparks[spark][1]
		    + y, 1, 1, true);
		
		// The arm's bottom-right pixel sits just above the core, so this arm points up; code 5
		// then turns it clockwise and places it right of the core, with its white row on the
		// core's row.
		g.drawRGB
		(arm, 0, cols, this.sparks[spark][0] - (cols - 1)
		 + x, this.sparks[spark][1] - rows + y, cols,
		    rows, true);
		
		// the other three arms are rotations of the first
		g.drawRGB
		(rotateBuffer(arm, rotated, cols, rows, (byte)5), 0,
		 rows, this.sparks[spark][0] + 1 + x, this.sparks[spark][1]
                             - (cols - 1) + y, rows, cols, true);
		
		// Turned 180 degrees and placed below the core, pointing down.
		g.drawRGB
		(rotateBuffer(arm, rotated, cols, rows, (byte)3), 0,
		 cols, this.sparks[spark][0] + x, this.sparks[spark][1] + 1
		 + y, cols, rows, true);
		
		// Code 6 turns it counterclockwise to end one pixel left of the core; rotated is reused,
		// so each copy is drawn before the next rotation overwrites it.
		g.drawRGB
		(rotateBuffer(arm, rotated, cols, rows, (byte)6), 0,
		 rows, this.sparks[spark][0] - rows + x, this.sparks[spark][1]
                             + y, rows, cols, true);
	    }
	}
	
	return false;
    }
    
    public final void resetFade(int type, int mode)
    {
	// Restarts transitions: radius 20 and step 5 are restored, fadeColor becomes 0, and the
	// buffers are freed so they are rebuilt at the right size; ringProgress is rewound only when
	// mode is 4.
	this.animTick = 0;
	this.fadeRadius = 20;
	this.fadeStep = 5;
	this.fadeColor = 0;
	if (mode == 4)
	    this.ringProgress = 0;
	clearBuffers();
    }
    
    private void clearBuffers()
    {
	// Dropping ringTiles and ringTileProgress also restarts every ring of types 4 and 5, since
	// both are rebuilt lazily.
	this.pixelBuffer = null;
	this.rotatedBuffer = null;
	this.ringRamp = null;
	this.ringTiles = null;
	this.ringTileProgress = null;
    }
    
    // screen transitions: 0 solid, 1 fade out, 2 fade in, 3 circle, 4/5 tiled rings; true when finished
    public final boolean drawTransition(Graphics g, int type, boolean unusedFlag, int x, int y)
    {
	int baseColor = this.fadeColor & 0xFFFFFF;
	int alpha = 0;
	
	if ((type == 0) || (type == 1) || (type == 2))
	{
	    boolean finished = false;
	    int color = 0;
	    
	    if (type == 0)
		color = this.fadeColor;
	    else if (type == 1)
	    {
		// Fade out uses alpha 255 - 5·tick; at tick 52 that would be -5, so the tick steps back to
		// 51 and a last frame at alpha 0 is drawn. Fade in mirrors this and ends at 255.
		if (255 - this.animTick * this.fadeStep < 0)
		{
		    this.animTick--;
		    finished = true;
		}
		color = baseColor | ((255 - this.animTick * this.fadeStep) << 24);
	    }
	    else if (type == 2)
	    {
		if (this.animTick * this.fadeStep > 255)
		{
		    this.animTick--;
		    finished = true;
		}
		color = baseColor | (this.animTick * this.fadeStep << 24);
	    }
	    
	    int strips = this.stripCount;
	    // 320/20 + 1 = 17 rows per strip, and 20 strips reach row 340, so rounding never leaves a
	    // gap at the bottom.
	    int stripH = 320 / strips + 1;
	    int size = stripH * 240;
	    if ((this.pixelBuffer == null)
		|| (this.pixelBuffer.length != size)) {
		this.pixelBuffer = new int[size];
	    }
	    // Refilled only when the color changes; checking the first pixel is enough because the
	    // buffer is always filled whole.
	    if (this.pixelBuffer[0] != color) {
		for (int i = 0; i < this.pixelBuffer.length; i++) {
		    this.pixelBuffer[i] = color;
		}
	    }
	    for (int strip = 0; strip < strips; strip++) {
		g.drawRGB(this.pixelBuffer, 0, 240, 0, strip * stripH, 240, stripH, true);
	    }
	    if (finished)
	    {
		clearBuffers();
		return true;
	    }
	    this.animTick++;
	}
	else
	{
	    if (type == 3)
	    {
		boolean finished = false;
		
		// Type 3 shrinks a soft circular edge toward the centre: opaque black outside it,
		// transparent inside.
		int edge = this.fadeRadius;
		// 255/20/2 = 6 alpha per ramp step across the 40-step soft band.
		int alphaStep = 255 / edge / 2;
		if (this.ringRamp == null) {
		    this.ringRamp = new int[200];
		}
		// The band starts at 220, beyond the screen corner, and moves in by 2 per tick while the
		// tick grows by 3 per frame; at tick 120 it reaches -20, so the tick steps back to 119 for
		// a last frame at -18.
		int ringPos = edge + 200 - (this.animTick << 1);
		if (ringPos <= -edge)
		{
		    finished = true;
		    ringPos = edge + 200 - (--this.animTick << 1);
		}
		if ((this.pixelBuffer == null)
		    || (this.pixelBuffer.length != 19200))
		    this.pixelBuffer = new int[19200];
		if ((this.rotatedBuffer == null)
		    || (this.rotatedBuffer.length != 19200))
		    this.rotatedBuffer = new int[19200];
		
		for (int r = 0; r < this.ringRamp.length; r++)
		{
		    int level;
		    // Past the band the ramp is opaque and inside it clear; in between it is 127 ± 6 per
		    // step, from 7 at the inner edge to 247 at the outer.
		    if (r - ringPos > edge)
		    {
			level = 255;
		    }
		    else if (r - ringPos < -edge)
		    {
			level = 0;
		    }
		    else
			level = 127 + (r - ringPos) * alphaStep;
		    
		    this.ringRamp[r] = baseColor | (level << 24);
		}
		int outer = ringPos + edge;
		int inner = ringPos - edge;
		if (inner < 0)
		    inner = 0;
		// Ramp index r stands for squared distance r·40000/199, so the ramp covers squared
		// distances up to 200²; the farthest quarter pixel, 159² + 119² = 39442, maps to index
		// 196.
		int outerSq = outer * 40000 / 199;
		int innerSq = inner * 40000 / 199;
		// one 120x160 quarter, measured from the screen centre
		for (int row = 0; row < 160; row++)
		{
		    int rowSq = row * row;
		    int rowStart = row * 120;
		    for (int col = 0; col < 120; col++)
		    {
			int distSq = rowSq + col * col;
			if (distSq > outerSq)
			{
			    // Past the band the fill is opaque black, not baseColor.
			    this.pixelBuffer[rowStart + col] = -16777216;
			}
			else if (distSq < innerSq)
			{
			    this.pixelBuffer[rowStart + col] = 0;
			}
			else
			{
			    this.pixelBuffer[rowStart + col] = this.ringRamp[distSq * 199 / 40000];
			}
		    }
		}
		
		if (this.pixelBuffer != null)
		{
		    // the quarter goes bottom-right with its row 0 at the screen centre, then is mirrored
		    // (2) to bottom-left, turned (3) to top-left and flipped (1) to top-right.
		    // rotatedBuffer is rewritten by every rotateBuffer call, so each copy is drawn before
		    // the next is made.
		    g.drawRGB(this.pixelBuffer, 0, 120, 120, 160, 120, 160, true);
		    g.drawRGB(rotateBuffer(this.pixelBuffer,
			this.rotatedBuffer, 120, 160, (byte)2), 0, 120, 0, 160, 120, 160, true);
		    g.drawRGB(rotateBuffer(this.pixelBuffer,
			this.rotatedBuffer, 120, 160, (byte)3), 0, 120, 0, 0, 120, 160, true);
		    g.drawRGB(rotateBuffer(this.pixelBuffer,
			this.rotatedBuffer, 120, 160, (byte)1), 0, 120, 120, 0, 120, 160, true);
		}
		
		if (finished)
		{
		    clearBuffers();
		    return true;
		}
		this.animTick += 3;
	    }
	    else if ((type == 4) || (type == 5))
	    {
		// Types 4 and 5 split the screen into tiles, and each ring of tiles around the centre
		// plays a small circular wipe, started one ring after another outward; type 4 closes to
		// baseColor and type 5 opens from it.
		int edge = this.ringWidth;
		// 255/9 = 28 alpha per step over a 9-step band.
		int alphaStep = 255 / ((edge << 1) + 1);
		int half = this.tileSize / 2;
		// 8·200/120 = 13 ramp entries; the largest index a 16-pixel tile reads is tableSqrt(128,
		// 1) = 11.
		int rampLength = half * 200 / 120;
		int rampLengthSq = rampLength * rampLength;
		
		int activeRings = this.ringProgress / this.tileSize + 1;
		// 240/16 gives 15 columns; with these sizes the row count evaluates to 21, because 320/16
		// is not 0.
		int cols = 240
			/ this.tileSize
			+ ((240 % this.tileSize == 0) ? 0
				: 1);
		int rows = 320
			/ this.tileSize
			+ ((320 / this.tileSize == 0) ? 0
				: 1);
		int centerCol = cols / 2;
		int centerRow = rows / 2;
		int[] ramp = new int[rampLength];
		// one tile image per ring of tiles around the screen centre
		if (this.ringTiles == null)
		    this.ringTiles = new int[this.tableSqrt(centerCol * centerCol + centerRow * centerRow, 0)][];
		if (this.ringTileProgress == null)
		    this.ringTileProgress = new int[this.ringTiles.length];
		if (activeRings > this.ringTiles.length)
		    activeRings = this.ringTiles.length;
		for (int ring = 0; ring < activeRings; ring++)
		{
		    if (this.ringTiles[ring] == null)
			this.ringTiles[ring] = new int[this.tileSize * this.tileSize];
		    // A ring is complete after rampLength + edge = 17 frames, and its image is no longer
		    // rebuilt.
		    if (this.ringTileProgress[ring] >= rampLength + edge)
		    {
			continue;
		    }
		    // The band starts centred 4 steps inside the tile centre and moves out one step per
		    // frame.
		    int ringPos = -edge + this.ringTileProgress[ring];
		    for (int r = 0; r < ramp.length; r++)
		    {
			if (r - ringPos > edge)
			{
			    // Type 4 makes pixels past the band transparent and pixels inside it opaque; type
			    // 5 does the reverse.
			    alpha = type == 4 ? 0 : 255;
			}
			else
			{
			    if (r - ringPos < -edge)
			    {
				alpha = type == 4 ? 255 : 0;
			    }
			    else if (type == 4)
			    {
				alpha = 127 - (r - ringPos) * alphaStep;
			    }
			    else if (type == 5)
			    {
				alpha = 127 + (r - ringPos) * alphaStep;
			    }
			}
			ramp[r] = baseColor | (alpha << 24);
		    }
		    int last = rampLength - 1;
		    int outer = ringPos + edge;
		    int inner = ringPos - edge;
		    if (inner < 0)
			inner = 0;
		    // Band limits are turned into squared pixel distances by 169/12, while the ramp lookup
		    // uses the pixel's root directly.
		    int outerSq = outer * rampLengthSq / last;
		    int innerSq = inner * rampLengthSq / last;
		    
		    for (int row = 0; row < this.tileSize; row++)
		    {
			int rowSq = (row - half) * (row - half);
			int rowStart = row * this.tileSize;
			for (int col = 0; col < this.tileSize; col++)
			{
			    int distSq = rowSq + (col - half) * (col - half);
			    int rampIndex = this.tableSqrt(distSq, 1);
			    if (distSq > outerSq)
			    {
				this.ringTiles[ring][rowStart + col] = (type == 4 ? 0 : -16777216);
			    }
			    else if (distSq < innerSq)
			    {
				this.ringTiles[ring][rowStart + col] = (type == 4 ? -16777216 : 0);
			    }
			    else
			    {
				this.ringTiles[ring][rowStart + col] = ramp[rampIndex];
			    }
			}
		    }
		    this.ringTileProgress[ring] += 1;
		}
		boolean allDone = true;
		g.setColor(baseColor);
		// Tiles of rings not yet started are filled solid for type 5 and skipped for type 4;
		// finished rings are filled for type 4 and skipped for type 5; any other tile shows its
		// ring image and keeps the transition running.
		for (int row = 0; row < rows; row++)
		{
		    int rowSq = (row - centerRow) * (row - centerRow);
		    for (int col = 0; col < cols; col++)
		    {
			int ring = this.tableSqrt(rowSq + (col - centerCol) * (col - centerCol), 1);
			if (this.ringTiles[ring] == null)
			{
			    if (type == 5)
				g.fillRect(col * this.tileSize, row * this.tileSize,
					this.tileSize, this.tileSize);
			}
			else if (this.ringTileProgress[ring] >= rampLength + edge)
			{
			    if (type == 4)
				g.fillRect(col * this.tileSize, row * this.tileSize,
					this.tileSize, this.tileSize);
			}
			else
			{
			    allDone = false;
			    g.drawRGB
			    (this.ringTiles[ring], 0, this.tileSize, col * this.tileSize, row
				    * this.tileSize, this.tileSize, this.tileSize, true);
			}
		    }
		}
		// Once no tile is still animating, type 4 covers the whole screen with baseColor and the
		// transition reports finished.
		if (allDone)
		{
		    if (type == 4)
			g.fillRect(0, 0, 240, 320);
		    return true;
		}
		// The ring count ringProgress/16 + 1 then runs 1, 2, 3, 4, 6, 7 over the first frames.
		this.ringProgress += 20;
	    }
	}
	
	return false;
    }
    
    
    private void moveBubbles(int count, int width)
    {
	int margin = 20;
	for (byte index = (byte) (count - 1); index >= 0; index--)
	{
	    this.bubbles[index][0] += this.bubbles[index][2];
	    // Wraps horizontally with a 20-pixel margin; y only decreases, and drawBubbles respawns a
	    // bubble once y reaches 0.
	    if (this.bubbles[index][0] > width + margin)
		this.bubbles[index][0] = (short) -margin;
	    else if (this.bubbles[index][0] < -margin)
	    	this.bubbles[index][0] = (short) (width + margin);
	    this.bubbles[index][1] -= this.bubbles[index][4];
	}
    }
    
    final void drawBubbles(Graphics g, int x, int y, int width, int height, int unused, int imageType)
    {
	final int screenH = 320;
	final int screenW = 240;
	// 16 of the 20 allocated rows are used; on the first call every row is zero, so all of them
	// respawn.
	final int bubbleCount = 16;
	final int riseRange = 100;
	final int minX = 0;
	byte index = bubbleCount - 1;
	if (this.bubbles == null) {
	    this.bubbles = new short[20][7];
	}
	if (this.bubbleImages == null) {
	    this.bubbleImages = new Image[4];
	    for (int i = 0; i < this.bubbleImages.length; i++)
	    {
		System.out.println("__j : " + i);
		this.bubbleImages[i] = this.context.engine.loadImageFile("other/other", i + 19);
	    }
	}
	
	for (; index >= 0; index--)
	{
	    if (this.bubbles[index][1] <= 0)
	    {
		this.bubbles[index][3] = (short)randomInt(4);
		this.bubbles[index][0] = (short)(randomInt(screenW - minX) + minX);
		// Respawn ranges: y 221..320, x 0..239, drift -4..4, rise 1..4 pixels per frame.
		this.bubbles[index][1] = (short)(screenH - randomInt(riseRange));
		this.bubbles[index][2] = (short)(randomInt(9) - 4);
		this.bubbles[index][4] = (short)(randomInt(4) + 1);
		// A valid imageType forces that image; otherwise randomInt(3) picks one of the first
		// three.
		this.bubbles[index][6] = (short)((imageType >= 0 && imageType < this.bubbleImages.length) ? 
			imageType : randomInt(this.bubbleImages.length - 1));
	    }
	}
	// Respawning comes before moving, so a new bubble has already moved once when it is first
	// drawn.
	moveBubbles(bubbleCount, screenW);
	for (byte i = bubbleCount - 1; i >= 0; i--)
	{
	    this.context.engine.drawImage(this.bubbleImages[this.bubbles[i][6]],
	    	this.bubbles[i][0], this.bubbles[i][1], 17, 0);
	}
    }
    
    public final void clearBubbles()
    {
	this.bubbles = null;
	this.bubbleImages = null;
    }
    
    final void updateClouds(int unusedA, int unusedB, int width, int drawX, int height, int drawY, int type)
    {
	final int bgType = 1;
	if (this.cloudPositions == null) {
	    // Count is (height/200)·width/80, worked left to right: height 400 and width 240 give
	    // 2·240/80 = 6, and a height under 200 gives none. The set stays fixed until clearClouds.
	    this.cloudPositions = new short[height / 200 * width / 80][4];
	    for (int i = 0; i < this.cloudPositions.length; i++)
	    {
		this.cloudPositions[i][0] = (short)randomInt(width);
		this.cloudPositions[i][1] = (short)randomInt(height);
		// Every cloud drifts left one pixel per call, with no vertical motion.
		this.cloudPositions[i][2] = -1;
		this.cloudPositions[i][3] = 0;
	    }
	}
	if (this.cloudImages == null) {
	    this.cloudImages = new Image[2];
	}
	// bgType is fixed at 1, so the image is always entry 10 of "other/other".
	if ((bgType == 0) && (this.cloudImages[bgType] == null)) {
	    this.cloudImages[bgType] = this.context.engine.loadImage("other/cloud");
	} else if ((bgType == 1) && (this.cloudImages[bgType] == null)) {
	    this.cloudImages[bgType] = this.context.engine.loadImageFile("other/other", 10);
	}
	int wrapX = width;
	for (int k = 0; k < this.cloudPositions.length; k++)
	{
	    this.cloudPositions[k][0] = ((short)(this.cloudPositions[k][0] + this.cloudPositions[k][2]));
	    this.cloudPositions[k][1] = ((short)(this.cloudPositions[k][1] + this.cloudPositions[k][3]));
	    // Once fully past the left edge a cloud jumps back to x = width.
	    if (this.cloudPositions[k][0] < -this.cloudImages[bgType].getWidth()) {
		this.cloudPositions[k][0] = ((short)wrapX);
	    }
	}
	for (int k = 0; k < this.cloudPositions.length; k++)
	{
	    this.context.engine.drawImage(this.cloudImages[bgType], this.cloudPositions[k][0] + drawX,
		    this.cloudPositions[k][1] + drawY, 0, 0);
	}
    }
    
    public final void clearClouds()
    {
	this.cloudPositions = null;
	this.cloudImages = null;
    }
    
    public final void clearBullets()
    {
	this.bullets = null;
	this.bulletNextIndex = null;
	this.bulletImages = null;
    }
    
    // direction: +-1 horizontal, +-2 vertical; returns true when the strip is outside the clip
    public final boolean drawBullets(int type, int top, int totalH,
	    int height, int direction, int slot, int capacity,
	    Graphics g)
    {
	// Moves, spawns and draws one slot's bullets inside a full-width strip from top to top +
	// height.
	final int startX = 0;
	
	int originClipX = g.getClipX();
	int originClipY = g.getClipY();
	int originClipW = g.getClipWidth();
	int originClipH = g.getClipHeight();
	
	// If the strip misses the current clip, nothing is moved, spawned or drawn.
	if ((startX >= originClipX + originClipW) || (240 <= originClipX)
	    || (top >= originClipY + originClipH)
	    || (top + height <= originClipY))
	    return true;
	
	if (this.bulletImages == null) {
	    this.bulletImages = new Image[1][4];
	    this.bulletImages[0][0] = this.context.engine.loadImageFile("other/other", 17);
	    int[] source = new int[this.bulletImages[0][0].getWidth() * this.bulletImages[0][0].getHeight()];
	    int[] faded = new int[source.length];
	    
	    this.bulletImages[0][0].getRGB(source, 0, this.bulletImages[0][0].getWidth(), 0, 0, this.bulletImages[0][0].getWidth(), this.bulletImages[0][0].getHeight());
	    // each further frame is 30 alpha levels more transparent
	    for (int frame = 1; frame < this.bulletImages[0].length; frame++)
	    {
		for (int p = 0; p < source.length; p++)
		{
		    // The shift keeps the sign, so alphas above 127 come out negative and are brought back
		    // into 0..255.
		    int sourceAlpha = source[p] >> 24;
		    if (sourceAlpha < 0)
			sourceAlpha += 256;
		    
		    int newAlpha;
		    // Frame k takes 30·k off each alpha: 200 becomes 170, 140 and 110; pixels that are
		    // entirely zero stay zero.
		    if ((newAlpha = sourceAlpha - frame * 30) < 0) {
			newAlpha = 0;
		    }
		    else {
			newAlpha <<= 24;
		    }
		    faded[p] = (source[p] == 0 ? 0 : source[p] & 0xFFFFFF | newAlpha);
		}
		this.bulletImages[0][frame] = Image.createRGBImage(faded, 
		this.bulletImages[0][0].getWidth(), this.bulletImages[0][0].getHeight(), true);
	    }
	}
	
	final int screenW = 240;
	final int windowX = 0;
	if (this.bullets == null) {
	    this.bullets = new int[2][][];
	}
	if (this.bulletNextIndex == null) {
	    this.bulletNextIndex = new int[2];
	}
	// A slot's capacity is fixed by its first call.
	if (this.bullets[slot] == null) {
	    this.bullets[slot] = new int[capacity][];
	}
	for (int j = 0; j < this.bullets[slot].length; j++)
	{
	    if (this.bullets[slot][j] != null)
	    {
		this.bullets[slot][j][1] += this.bullets[slot][j][3];
		this.bullets[slot][j][2] += this.bullets[slot][j][4];
		// Positive directions remove bullets past the right or bottom limit, negative ones past
		// -50 on either axis.
		if (direction > 0)
		{
		    if ((this.bullets[slot][j][1] > windowX + screenW + this.bulletMargin) || (this.bullets[slot][j][2] > top + height + this.bulletMargin)) {
			this.bullets[slot][j] = null;
		    }
		}
		else if ((this.bullets[slot][j][1] < -this.bulletMargin) || (this.bullets[slot][j][2] < -this.bulletMargin)) {
		    this.bullets[slot][j] = null;
		}
	    }
	}
	for (int n = 0; n < this.bulletsPerShot; n++)
	{
	    // A bullet spawns only into the next ring entry, and only if it is free; the index moves
	    // only on a spawn, so a busy entry blocks all three tries for this call.
	    if (this.bullets[slot][this.bulletNextIndex[slot]] == null)
	    {
		// Speed is 50 plus 0..19 minus 10, giving 40 to 59 pixels per frame.
		int bulletSpeed = randomInt(this.bulletSpeedRange << 1) - this.bulletSpeedRange + this.bulletSpeedBase;
		   
		this.bullets[slot][this.bulletNextIndex[slot]] = new int[5];
				    
		// Slot 0 uses the faded frames 2 and 3; other slots use frames 0 and 1.
		this.bullets[slot][this.bulletNextIndex[slot]][0] = (slot == 0 ? randomInt(2) + 2 : randomInt(2));
		
		// Horizontal bullets enter 50 pixels outside the left edge (direction +1) or right edge,
		// at a random height in the strip; vertical ones enter at a random x, at y -50 (direction
		// +2) or 50 below the strip.
		this.bullets[slot][this.bulletNextIndex[slot]][1] = (Math.abs(direction) == 2 ? randomInt(screenW) + windowX : direction > 0 ? -this.bulletMargin : windowX + screenW + this.bulletMargin);

		this.bullets[slot][this.bulletNextIndex[slot]][2] = (Math.abs(direction) == 1 ? randomInt(height) + top : direction > 0 ? -this.bulletMargin : top + height + this.bulletMargin);

		this.bullets[slot][this.bulletNextIndex[slot]][3] = (Math.abs(direction) == 2 ? 0 : (direction > 0 ? 1 : -1) * bulletSpeed);
		this.bullets[slot][this.bulletNextIndex[slot]][4] = (Math.abs(direction) == 1 ? 0 : (direction > 0 ? 1 : -1) * bulletSpeed);
		this.bulletNextIndex[slot] += 1;
		if (this.bulletNextIndex[slot] >= capacity) {
		    this.bulletNextIndex[slot] = 0;
		}
	    }
	}
	// The clip is narrowed to the strip for drawing and restored afterwards.
	g.setClip(windowX, top, screenW, height);
	for (int j = 0; j < this.bullets[slot].length; j++)
	{
	    if (this.bullets[slot][j] != null)
	    {
		// Each bullet is drawn twice, the second image 6 pixels further along its axis of travel.
		BattleEngine.drawRegion(this.bulletImages[0][this.bullets[slot][j][0]], 0, 0,
			this.bulletImages[0][this.bullets[slot][j][0]].getWidth(),
			this.bulletImages[0][this.bullets[slot][j][0]].getHeight(),
		this.bullets[slot][j][1], this.bullets[slot][j][2], 
		Math.abs(direction) == 2 ? 17 : 6,
		Math.abs(direction) == 2 ? 0 : 3, g);
		
		BattleEngine.drawRegion(this.bulletImages[0][this.bullets[slot][j][0]],
			0, 0,
			this.bulletImages[0][this.bullets[slot][j][0]].getWidth(),
			this.bulletImages[0][this.bullets[slot][j][0]].getHeight(), 
		this.bullets[slot][j][1] + (Math.abs(direction) == 1 ? 6 : 0),
		this.bullets[slot][j][2] + (Math.abs(direction) == 2 ? 6 : 0),
		Math.abs(direction) == 2 ? 33 : 10,
		Math.abs(direction) == 2 ? 2 : 1,
		g);
	    }
	}
	g.setClip(originClipX, originClipY, originClipW, originClipH);
	return false;
    }
    
    // alpha falls off towards the edge of an ellipse with radii radiusX/radiusY;
    // white and fully transparent pixels become transparent
    public final Image fadeEllipse(Image image, int x, int y, int width, int height, int radiusX, int radiusY, boolean unusedFlag)
    {
	// Reads width x height pixels from the image's origin and returns a new image, leaving the
	// source unchanged.
	int[] pixels = new int[width * height];
	
	image.getRGB(pixels, 0, width, 0, 0, width, height);
	
	int radiusXSq = radiusX * radiusX;
	int radiusYSq = radiusY * radiusY;
	
	int halfW = width / 2;
	int halfH = height / 2;

	for (int i = 0; i < height; i++)
	{
	    int dy = Math.abs(i - halfH);
	    
	    // dy of at least 1 and dx of at least 2 keep xx and the denominator below from being zero.
	    if (dy == 0)
		dy = 1;
	    
	    int yy = dy * dy;
	    int rowStart = i * width;

	    for (int j = 0; j < width; j++)
	    {
		if (((pixels[rowStart + j] & 0xFFFFFF) == 16777215)
			|| (pixels[rowStart + j] == 0))
		{
		    pixels[rowStart + j] = 0;
		}
		else
		{
		    int dx = Math.abs(j - halfW);
		    if ((dx == 1) || (dx == 0))
			dx = 2;
		    
		    int xx = dx * dx;

		    // edgeXSq is the squared x where the line from the centre through (dx, dy) meets the
		    // ellipse, and adding edgeXSq·yy/xx gives that point's squared distance. With radii 20
		    // and 20 and (dx, dy) = (6, 8): edgeXSq 144, edge 20, distance 10, alpha 255·10/20 =
		    // 127.
		    int edgeXSq = radiusXSq * radiusYSq * xx / (radiusYSq * xx + radiusXSq * yy);
				    
		    int edgeDist = this.tableSqrt(edgeXSq + edgeXSq * yy / xx, 0);
		    int dist = this.tableSqrt(xx + yy, 0);

		    int alpha = dist >= edgeDist ? 0 : 255 * (edgeDist - dist) / edgeDist;
			
		    pixels[rowStart + j] = (pixels[rowStart + j] & 0xFFFFFF | alpha << 24);
		}
	    }
	}
	
	return Image.createRGBImage(pixels, width, height, true);
    }
    
    // copies src (width x height) into dst transformed: 5 and 6 rotate by 90 degrees,
    // 3 by 180, 1 flips vertically, 2 mirrors horizontally
    public static int[] rotateBuffer(int[] src, int[] dst, int width, int height, byte transform)
    {
	// dst needs width·height entries; codes 5 and 6 produce an image height wide and width tall,
	// while 0, 4, 7 and any other code leave dst as it was.
	if (transform == 5) {
	    for (int row = 0; row < height; row++) {
		int srcStart = row * width;
		int dstCol = -1 - row;
		for (int col = 0; col < width; col++) {
		    // Source (row, col) goes to dst row col, column height-1-row, a clockwise quarter
		    // turn.
		    dst[(height * (col + 1) + dstCol)] = src[(srcStart + col)];
		}
	    }
	} else if (transform == 3) {
	    int last = width * height - 1;
	    for (int row = 0; row < height; row++) {
		int srcStart = row * width;
		int dstStart = last - row * width;
		for (int col = 0; col < width; col++) {
		    dst[(dstStart - col)] = src[(srcStart + col)];
		}
	    }
	} else if (transform == 6) {
	    int lastCol = width - 1;
	    for (int row = 0; row < height; row++) {
		int dstStart = lastCol * height + row;
		int srcStart = row * width;
		for (int col = 0; col < width; col++) {
		    // Source (row, col) goes to dst row width-1-col, column row, a counterclockwise
		    // quarter turn.
		    dst[(dstStart - col * height)] = src[(srcStart + col)];
		}
	    }
	} else if ((transform != 0) && (transform != 7)) {
	    if (transform == 1) {
		int lastRow = height - 1;
		for (int row = 0; row < height; row++) {
		    int srcStart = row * width;
		    int dstStart = (lastRow - row) * width;
		    for (int col = 0; col < width; col++) {
			dst[(dstStart + col)] = src[(srcStart + col)];
		    }
		}
	    } else if (transform != 4) {
		if (transform == 2) {
		    int lastCol = width - 1;
		    for (int row = 0; row < height; row++) {
			int srcStart = row * width;
			int dstStart = srcStart + lastCol;
			for (int col = 0; col < width; col++) {
			    dst[(dstStart - col)] = src[(srcStart + col)];
			}
		    }
		}
	    }
	}
	return dst;
    }
    
    // square root through the table of squared multiples of sqrtStep;
    // mode 0 returns the rounded-up root, mode 1 one less than that
    private int tableSqrt(int value, int mode)
    {
	if (value < 0)
	    return -1;
	
	int block;
	// Nested range tests narrow the 60 blocks, then a short scan finds the first block whose
	// square (5·block)² is not below the value.
	if (value <= this.squareTable[30])
	{
	    if (value <= this.squareTable[15])
	    {
		if (value <= this.squareTable[5])
		    for (block = 1; block <= 5 && value > this.squareTable[block]; block++) {}
		else if (value <= this.squareTable[10])
		    for (block = 6; block <= 10 && value > this.squareTable[block]; block++) {}
		else
		    for (block = 11; block <= 15 && value > this.squareTable[block]; block++) {}
	    }
	    else if (value <= this.squareTable[20])
		for (block = 16; block <= 20 && value > this.squareTable[block]; block++) {}
	    else if (value <= this.squareTable[25])
		for (block = 21; block <= 25 && value > this.squareTable[block]; block++) {}
	    else
		for (block = 26; block <= 30 && value > this.squareTable[block]; block++) {}
	}
	else if (value <= this.squareTable[45])
	{
	    if (value <= this.squareTable[35])
		for (block = 31; block <= 35 && value > this.squareTable[block]; block++) {}
	    else if (value <= this.squareTable[40])
		for (block = 36; block <= 40 && value > this.squareTable[block]; block++) {}
	    else
		for (block = 41; block <= 45 && value > this.squareTable[block]; block++) {}
	}
	else if (value <= this.squareTable[50])
	    for (block = 46; block <= 50 && value > this.squareTable[block]; block++) {}
	else if (value <= this.squareTable[55])
	    for (block = 51; block <= 55 && value > this.squareTable[block]; block++) {}
	else
	    for (block = 56; block <= 60 && value > this.squareTable[block]; block++) {}
	
	// Scans that block's five roots: 149 lands in block 3 (225), roots 11..15, and 13² = 169 fits
	// first, so mode 0 gives 13 and mode 1 gives 12. An exact square gives its root in mode 0 (144
	// gives 12); root 0 is never tried, so 0 gives 1 and 0.
	int upper = block * this.sqrtStep;
	for (int root = upper - this.sqrtStep + 1; root <= upper; root++)
	{
	    if (root * root >= value)
	    {
		if (mode == 0)
		    return root;
		if (mode == 1)
		    return root - 1;
	    }
	}
	// Reached for values above 305² = 93025, or for a mode other than 0 and 1.
	return -1;
    }
    
    private static int randomInt(int bound)
    {
    	if (bound <= 0)
    	    bound = 1;
    	// Masking the sign bit keeps the remainder within 0..bound-1, and a bound of 1 or less
    	// always gives 0.
    	return (random.nextInt() & Integer.MAX_VALUE) % bound;
    }
    
    private static int randomRange(int min, int max)
    {
    	// Inclusive at both ends: randomRange(-5, 5) is -5 plus a remainder mod 11, so -5 to 5.
    	return min + (random.nextInt() & 0x7FFF0000) % (max - min + 1);
    }

    private void initSquareTable()
    {
	// 300/5 + 1 = 61 entries, squareTable[i] = (5i)², running from 0 to 90000.
	if (this.squareTable == null)
	    this.squareTable = new int[this.sqrtMax / this.sqrtStep + 1];
	int stepSq = this.sqrtStep * this.sqrtStep;

	for (int i = this.squareTable.length - 1; i >= 0; i--)
	    this.squareTable[i] = (i * i * stepSq);
    }
}
