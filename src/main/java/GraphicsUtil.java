import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite's frames, parts and pieces, with run-length pixel data decoded on demand and images
 * kept in one of three shared sheet caches. The static helpers below wrap single Graphics calls
 * for the 320x240 canvas.
 */
final class GraphicsUtil
{

	public int	type;

	int	frameCount;

	byte[]	widths;

	byte[]	heights;

	private byte[]	partCounts;

	/**
	 * Bounding rectangle of each part, four values per part: x and y offsets, width and height.
	 * The text code reads glyph widths from index 4 * part + 2.
	 */
	short[]	partBounds;

	short[]	partStarts;

	short[]	partData;

	byte[]	pieceCounts;

	short[]	pieceStarts;

	byte[]	pieceData;

	int[][]	palettes;

	/**
	 * Frame images of each palette, [palette][frame], built by preparePaletteImages the first time a palette
	 * is drawn; the tile layers draw their 16x16 tiles from here.
	 */
	Image[][]	frames;

	private int		numPalettes;

	public int		currentPalette;

	private short	encodingMarker;

	private int		paletteMask;

	private int		paletteShift;

	private byte[]	runData;

	private int[]	runOffsets;

	private static short[]	colorTable;

	/**
	 * The color table as ARGB ints, in the same rows of 32 entries; the palettes are built from
	 * it, so an entry changed here shows in palettes built afterwards.
	 */
	static int[]				sharedColors;

	public static GraphicsUtil	currentSheet;

	/**
	 * Palettes built by buildPalette and buildLookPalette, one per slot: 0-1 teams, 2-3 base looks
	 * and 6 + 22 * team + look for the looks of each team, up to 49.
	 */
	private static int[][]		builtPalettes	= new int[50][44];

	/**
	 * decoded images are stored and reused between calls.
	 */
	static Image[][]			imageCache		= new Image[3][];

	/**
	 * For keeping a slot for image frames, so they can be removed when a
	 * limit is reached. used as a cycle
	 */
	private static short[][]	imageSlots		= new short[3][];

	private static int[]		slotCursor		= new int[3];

	static int[]				slotCapacity	= { 150, 100, 10 };

	static int[]				sheetCounts		= new int[3];

	/** First index of this sprite's images in its sheet cache. */
	int							baseIndex;

	boolean						initialized;

	/**
	 * Which sheet cache (0, 1 or 2) this sprite uses.
	 */
	private int					sheetIndex;

	private static int[]		keptImageIndices	= new int[50];

	public static int			keptImageCount		= 0;

	/**
	 * Drops all parsed arrays; the sprite must be parsed again before it can be drawn.
	 */
	final void release()
	{
		widths = null;
		heights = null;
		partCounts = null;
		partBounds = null;
		partStarts = null;
		partData = null;
		pieceCounts = null;
		pieceStarts = null;
		pieceData = null;
		if( palettes != null )
		{
			for( int i = 0; i < palettes.length; i++ )
			{
				palettes[i] = null;
			}
			palettes = null;
		}
		frames = null;
		clearRuns();
	}

	/**
	 * The resource starts with a 4-byte big-endian length, then that many bytes follow; any error
	 * returns silently and leaves the sprite unloaded.
	 */
	final void load( String resourceName )
	{
		try
		{
			DataInputStream dataInputStream;
			byte[] data = new byte[( dataInputStream = new DataInputStream( resourceName.getClass().getResourceAsStream( resourceName ) ) )
					.readInt()];
			dataInputStream.readFully( data );
			dataInputStream.close();
			System.gc();
			Thread.sleep( 100 );
			parse( data, 0 );
			System.gc();
			return;
		}
		catch( Exception exception )
		{
			return;
		}
	}

	/**
	 * Multi-byte fields here are little-endian. Exceptions stop parsing silently, but the cache
	 * registration below still runs.
	 */
	final void parse( byte[] raw, int offset )
	{
		try
		{
			System.gc();

			// Header: flags are read from fixed positions 2..5
			offset += 2;
			// Flags and frame count come from fixed positions 2..7, not from offset, so the header
			// is only read right when offset is 0.
			int subVersion = ( raw[2] & 0xFF ) + ( ( raw[3] & 0xFF ) << 8 )
					+ ( ( raw[4] & 0xFF ) << 16 ) + ( ( raw[5] & 0xFF ) << 24 );
			offset += 4;

			// Frames
			int frames = ( raw[6] & 0xFF ) + ( ( raw[7] & 0xFF ) << 8 );
			offset += 2;
			this.frameCount = frames;
			if( frames > 0 )
			{
				this.widths = new byte[frames];
				this.heights = new byte[frames];
				for( int i = 0; i < frames; i++ )
				{
					widths[i] = raw[offset++];
					heights[i] = raw[offset++];
				}
			}

			// Part data (4 values per part)
			int parts;
			// Each part takes four shorts: four signed bytes without flag 0x400, or byte, 16-bit,
			// 16-bit, byte (6 bytes) with it.
			if( ( parts = ( raw[offset++] & 0xFF ) + ( ( raw[offset++] & 0xFF ) << 8 ) ) > 0 )
				if( ( subVersion & 0x400 ) == 0 )
				{
					this.partData = new short[parts << 2];
					for( int i = 0; i < this.partData.length; i++ )
					{
						this.partData[i] = (short) raw[offset++];
					}
				}
				else
				{
					this.partData = new short[parts << 2];
					for( int i = 0; i < this.partData.length; i += 4 )
					{
						this.partData[i] = (short) raw[offset++];
						this.partData[i + 1] = (short) ( ( raw[offset++] & 0xFF ) + ( ( raw[offset++] & 0xFF ) << 8 ) );
						this.partData[i + 2] = (short) ( ( raw[offset++] & 0xFF ) + ( ( raw[offset++] & 0xFF ) << 8 ) );
						this.partData[i + 3] = (short) raw[offset++];
					}
				}

			// Part lists
			if( ( parts = ( raw[offset++] & 0xFF ) + ( ( raw[offset++] & 0xFF ) << 8 ) ) > 0 )
			{
				partCounts = new byte[parts];
				this.partStarts = new short[parts];
				for( int i = 0; i < parts; i++ )
				{
					partCounts[i] = raw[offset++];
					this.partStarts[i] = (short) ( ( raw[offset++] & 0xFF ) + ( ( raw[offset++] & 0xFF ) << 8 ) );
				}
				buildPartBounds();
			}

			// Pieces (5 bytes each)
			if( ( parts = ( raw[offset++] & 0xFF ) + ( ( raw[offset++] & 0xFF ) << 8 ) ) > 0 )
			{
				// Five raw bytes per piece, copied as they are.
				this.pieceData = new byte[parts * 5];
				System.arraycopy( raw, offset, this.pieceData, 0, this.pieceData.length );
				offset += this.pieceData.length;
			}

			// Piece lists
			if( ( parts = ( raw[offset++] & 0xFF ) + ( ( raw[offset++] & 0xFF ) << 8 ) ) > 0 )
			{
				this.pieceCounts = new byte[parts];
				this.pieceStarts = new short[parts];
				for( int i = 0; i < parts; i++ )
				{
					this.pieceCounts[i] = raw[offset++];
					this.pieceStarts[i] = (short) ( ( raw[offset++] & 0xFF ) + ( ( raw[offset++] & 0xFF ) << 8 ) );
				}
			}

			// Colors
			if( frames <= 0 )
			{
				System.gc();
				return;
			}

			short marker = (short) ( ( raw[offset++] & 0xFF ) + ( ( raw[offset++] & 0xFF ) << 8 ) );
			int palets = this.numPalettes = raw[offset++] & 0xFF;
			int colors = raw[offset++] & 0xFF;

			this.frames = new Image[palets][];

			// Only the first sprite parsed fills the shared color table. Each entry keeps the top
			// nibble of four bytes; e.g. 0x12,0x34,0x56,0xF8 gives 0x1 + 0x30 + 0x500 + 0xF000 =
			// 0xF531. Entries whose top nibble is not F become 0.
			if( colorTable == null )
			{
				colorTable = new short[palets * colors];
				sharedColors = new int[palets * colors];
				for( int i = 0; i < palets; i++ )
				{
					for( int j = 0; j < colors; j++ )
					{
						short rgb = (short) ( ( ( raw[offset++] & 0xF0 ) >> 4 ) + ( raw[offset++] & 0xF0 )
								+ ( ( raw[offset++] & 0xF0 ) << 4 ) + ( ( raw[offset++] & 0xF0 ) << 8 ) );
						if( ( rgb & 0xF000 ) != 0xF000 )
						{
							rgb = 0;
						}
						colorTable[i * colors + j] = rgb;
						sharedColors[i * colors + j] = toRgb( rgb );
					}
				}
			}
			else
			{
				// Later sprites get their own palettes; type 1 skips these bytes since it draws
				// with the built palettes.
				if( this.type != 1 )
				{
					this.palettes = new int[palets][];
					for( int i = 0; i < palets; i++ )
					{
						this.palettes[i] = new int[colors];

						// Palette words are read only for this marker; otherwise the arrays stay
						// zero and no bytes are skipped.
						if( marker == -30584 )
						{
							for( int j = 0; j < colors; j++ )
							{
								int rgb = ( raw[offset++] & 0xFF ) + ( ( raw[offset++] & 0xFF ) << 8 )
										+ ( ( raw[offset++] & 0xFF ) << 16 ) + ( ( raw[offset++] & 0xFF ) << 24 );
								this.palettes[i][j] = rgb;
							}
						}
					}
				}
				else
				{
					offset += palets * colors << 2;
				}
			}

			// Run-length decoding
			this.encodingMarker = (short) ( ( raw[offset++] & 0xFF ) + ( ( raw[offset++] & 0xFF ) << 8 ) );
			// Mask and shift split each run token; e.g. 32 colors: 31 shifts out in 5 steps, so
			// mask 31 and shift 5, low 5 bits pick the color, high bits the run length minus one.
			if( this.encodingMarker == 25840 )
			{
				int masked = colors - 1;
				this.paletteMask = 1;
				this.paletteShift = 0;
				while( masked != 0 )
				{
					masked >>= 1;
					this.paletteMask <<= 1;
					this.paletteShift++;
				}
				this.paletteMask--;
			}

			if( frames > 0 )
			{
				// The first pass sums frame lengths to size one buffer; the second copies each
				// frame to its recorded offset.
				this.runOffsets = new int[frames];
				int total = 0;
				int p = offset;
				for( int i = 0; i < frames; ++i )
				{
					int length = ( raw[p++] & 0xFF ) + ( ( raw[p++] & 0xFF ) << 8 );
					runOffsets[i] = total;
					p += length;
					total += length;
				}
				runData = new byte[total];
				for( int i = 0; i < frames; ++i )
				{
					int length = ( raw[offset++] & 0xFF ) + ( ( raw[offset++] & 0xFF ) << 8 );
					System.arraycopy( raw, offset, runData, runOffsets[i], length );
					offset += length;
				}
			}
		}
		catch( Exception e )
		{
		}

		// ---------------------------- Images cache initialization-----
		if( this.type == 0 )
		{
			currentSheet = this;
			buildPalette( 0, 19, 0, 0, 0, false, -1 );
			buildPalette( 1, 19, 4, 4, 4, false, -1 );
			buildPalette( 2, 6, 6, 6, 6, false, -1 );
			buildPalette( 3, 20, 20, 20, 20, false, -1 );
		}
		else
		{
			// Ground type 4 means a random ground, chosen here at the latest, when the type 3
			// sprite is parsed.
			if( this.type == 3 && GameCanvas.frameTotal == 4 )
			{
				GameCanvas.frameTotal = GameCanvas.randomRange( 0, 3 );
			}
		}

		// Sprite types listed here are not registered in the image caches
		for( int i = 0; i < uncachedTypes.length; i++ )
		{
			// Sprites of these types return here and never get a cache range.
			if( this.type == uncachedTypes[i] )
			{
				return;
			}
		}

		// A range is reserved only once, palette count times frame count slots; e.g. 4 palettes
		// and 10 frames reserve 40 slots from baseIndex.
		if( !this.initialized )
		{
			if( this.type < 7 )
			{
				this.baseIndex = sheetCounts[0];
				this.sheetIndex = 0;
				if( this.type == 0 )
				{
					sheetCounts[0] += builtPalettes.length * this.frameCount; // one range per
																				// built palette
				}
				else
				{
					sheetCounts[0] += this.numPalettes * this.frameCount;
				}
			}
			else if( this.type >= 100 )
			{
				this.baseIndex = sheetCounts[2];
				this.sheetIndex = 2;
				sheetCounts[2] += this.numPalettes * this.frameCount;
			}
			else
			// all other frames goes to frame sheet
			{
				this.baseIndex = sheetCounts[1];
				this.sheetIndex = 1;
				sheetCounts[1] += this.numPalettes * this.frameCount;
			}
			this.initialized = true;

			// The first range creates the caches, and later ranges grow them, so sprites parsed at
			// any time are cached.
			if( imageSlots[this.sheetIndex] == null )
			{
				resetCaches( 0 );
			}
			else if( imageCache[this.sheetIndex].length < sheetCounts[this.sheetIndex] )
			{
				Image[] grown = new Image[sheetCounts[this.sheetIndex]];
				System.arraycopy( imageCache[this.sheetIndex], 0, grown, 0, imageCache[this.sheetIndex].length );
				imageCache[this.sheetIndex] = grown;
			}
		}
	}

	/**
	 * Fills partBounds from the pieces of each part: the smallest x and y offsets, then the width
	 * and height that cover every piece. A part without pieces gets zeros.
	 */
	private void buildPartBounds()
	{
		this.partBounds = new short[this.partStarts.length << 2];
		for( int part = 0; part < this.partStarts.length; part++ )
		{
			int left = 0;
			int top = 0;
			int right = 0;
			int bottom = 0;
			for( int i = 0; i < ( this.partCounts[part] & 0xFF ); i++ )
			{
				int base = ( this.partStarts[part] + i ) << 2;
				int p = ( this.partData[base] & 0xFF ) | ( ( this.partData[base + 3] & 0xC0 ) << 2 );
				int x = this.partData[base + 1];
				int y = this.partData[base + 2];
				if( i == 0 || x < left )
				{
					left = x;
				}
				if( i == 0 || y < top )
				{
					top = y;
				}
				if( i == 0 || x + ( this.widths[p] & 0xFF ) > right )
				{
					right = x + ( this.widths[p] & 0xFF );
				}
				if( i == 0 || y + ( this.heights[p] & 0xFF ) > bottom )
				{
					bottom = y + ( this.heights[p] & 0xFF );
				}
			}
			this.partBounds[part << 2] = (short) left;
			this.partBounds[( part << 2 ) + 1] = (short) top;
			this.partBounds[( part << 2 ) + 2] = (short) ( right - left );
			this.partBounds[( part << 2 ) + 3] = (short) ( bottom - top );
		}
	}

	private void clearRuns()
	{
		this.runData = null;
		this.runOffsets = null;
		System.gc();
	}

	final void drawSprite( Graphics g, int set, int index, int x, int y, int flip, int clip )
	{
		// Piece record: byte 0 plus the top two bits of byte 4 give a part index up to 1023; bytes
		// 2 and 3 are signed offsets; low nibble of byte 4 is the flip.
		int setIndex = this.pieceStarts[set] + index;
		int base = setIndex * 5;
		int part = ( this.pieceData[base] & 0xFF ) | ( ( this.pieceData[base + 4] & 0xC0 ) << 2 );
		int dx = 0 - this.pieceData[base + 2];
		int dy = 0 - this.pieceData[base + 3];
		this.drawFrame( g, part, x - dx, y - dy, 0 ^ ( this.pieceData[base + 4] & 0xF ), dx, dy );
	}

	/**
	 * Like drawSprite, but honours the flip: a flipped axis mirrors the piece offset, and the flip
	 * is combined with the piece's own.
	 */
	final void draw( Graphics g, int set, int index, int x, int y, int flip, int centerXOffset, int centerYOffset )
	{
		int base = ( this.pieceStarts[set] + index ) * 5;
		int part = ( this.pieceData[base] & 0xFF ) | ( ( this.pieceData[base + 4] & 0xC0 ) << 2 );
		int dx = ( flip & 0x1 ) != 0 ? -this.pieceData[base + 2] : this.pieceData[base + 2];
		int dy = ( flip & 0x2 ) != 0 ? -this.pieceData[base + 3] : this.pieceData[base + 3];
		this.drawFrame( g, part, x + dx, y + dy, flip ^ ( this.pieceData[base + 4] & 0xF ), centerXOffset,
				centerYOffset );
	}

	/** Number of pieces in a set, so a piece index can wrap with % getFrameCount( set ). */
	final int getFrameCount( int set )
	{
		return this.pieceCounts[set] & 0xFF;
	}

	final void drawFrame( Graphics g, int part, int x, int y, int flip, int centerXOffset, int centerYOffset )
	{
		int count = this.partCounts[part] & 0xFF;
		// Bit 0x80 of currentPalette is a one-shot flag cleared here; while set, type 1 skips
		// parts whose first value is 73.
		boolean w = ( this.currentPalette & 0x80 ) != 0;
		this.currentPalette = this.currentPalette & ~0x80;
		for( int i = 0; i < count; ++i )
		{
			if( !w || this.type != 1 || ( this.partData[( this.partStarts[part] + i ) << 2] & 0xFF ) != 73 )
			{
				int base = ( this.partStarts[part] + i ) << 2;
				int flipBits = ( this.partData[base + 3] & 0xFF );
				int p = ( this.partData[base] & 0xFF ) | ( ( flipBits & 0xC0 ) << 2);
				// A flipped axis mirrors the offset, placing the frame at x - (offset + width).
				int dx = ( flip & 0x1 ) != 0 ? x - ( this.partData[base + 1] + ( this.widths[p] & 0xFF ) ) : x
						+ this.partData[base + 1];
				int dy = ( flip & 0x2 ) != 0 ? y - ( this.partData[base + 2] + ( this.heights[p] & 0xFF ) ) : y
						+ this.partData[base + 2];
				this.drawModule( g, p, dx, dy, flip ^ ( flipBits & 0xF ) );
			}
		}
	}

	/**
	 * Shared pixel buffer reused by decodeFrame, so no new memory is
	 * allocated per image.
	 */
	private static int[]	pixelBuffer	= new int[7000];

	final void drawModule( Graphics g, int frame, int x, int y, int flip )
	{
		int width = this.widths[frame] & 0xFF;
		int height = this.heights[frame] & 0xFF;

		if( this.type < 100 )
		{
			// Frames below type 100 are culled against the 320 by 240 screen.
			if( width <= 0 || height <= 0 || x + width < 0 || x >= 320 )
			{
				return;
			}
			if( this.type >= 7 && this.type < 10 )
			{
				if( y + height < 0 || y >= 240 )
				{
					return;
				}
			}
			else if( this.type != 7 && this.type != -9
					&& ( y + height < 0 || y >= 240 ) )
			{
				return;
			}
		}

		// Cached path. Each palette gets its own slot range, except type 1 which shares one for
		// all palettes.
		if( this.initialized && imageSlots[this.sheetIndex] != null )
		{
			int slot = frame + this.baseIndex;
			if( this.type != 1 )
			{
				slot += this.currentPalette * this.frameCount;
			}
			try
			{
				if( imageCache[this.sheetIndex][slot] == null )
				{
					short victim;
					// Ring buffer eviction: the slot recorded at the cursor loses its image before
					// the cursor position is reused; -1 marks an empty position.
					if( ( victim = imageSlots[this.sheetIndex][slotCursor[this.sheetIndex]] ) >= 0 )
					{
						imageCache[this.sheetIndex][victim] = null;
					}
					imageSlots[this.sheetIndex][slotCursor[this.sheetIndex]] = (short) slot;
					slotCursor[this.sheetIndex] = ( slotCursor[this.sheetIndex] + 1 )
							% slotCapacity[this.sheetIndex];

					if( this.type == 0 || this.type == 1 )
					{
						// Cached images are decoded unflipped; flipping is applied by drawRegion
						// below.
						imageCache[this.sheetIndex][slot] = Image.createRGBImage(
								this.decodeFrame( frame, 0, builtPalettes[this.currentPalette] ), width, height, true );
					}
					else
					{
						imageCache[this.sheetIndex][slot] = Image.createRGBImage(
								this.decodeFrame( frame, 0, this.palettes[this.currentPalette] ), width, height, true );
					}
				}
			}
			catch( Exception e )
			{
			}

			// apply flip bits
			int transform;
			// Horizontal alone gives 2 (mirror), vertical alone 1 (mirror plus 180 rotation), both
			// 3 (180 rotation).
			transform = 0;
			if( ( flip & 0x1 ) != 0 ) transform = 2;// Sprite.TRANS_MIRROR;
			if( ( flip & 0x2 ) != 0 ) transform |= 1;// Sprite.TRANS_MIRROR_ROT180;

			if( flip == 0 )
			{
				g.drawImage( imageCache[this.sheetIndex][slot], x, y, 20 );
			}
			else
			{
				g.drawRegion( imageCache[this.sheetIndex][slot], 0, 0, width, height, transform, x, y, 20 );
			}
			return;
		}
		// Uncached path decodes with the flip and clips negative coordinates by skipping source
		// pixels; e.g. x = -5 starts each row 5 pixels in.
		int[] argb;
		if( this.type == 0 || this.type == 1 )
		{
			argb = this.decodeFrame( frame, flip, builtPalettes[this.currentPalette] );
		}
		else
		{
			argb = this.decodeFrame( frame, flip, this.palettes[this.currentPalette] );
		}
		if( x >= 0 )
		{
			if( y >= 0 )
			{
				g.drawRGB( argb, 0, width, x, y, width, height, true );
			}
			else
			{
				g.drawRGB( argb, -y * width, width, x, 0, width, height + y, true );
			}
		}
		else if( y >= 0 )
		{
			g.drawRGB( argb, -x, width, 0, y, width + x, height, true );
		}
		else
		{
			g.drawRGB( argb, -x - y * width, width, 0, 0, width + x, height + y, true );
		}
	}

	/**
	 * Returns the shared pixel buffer, valid only until the next decode, or null when runs are
	 * released or the palette is null. The buffer grows to the largest module decoded so far.
	 */
	private int[] decodeFrame( int frame, int flip, int[] colors )
	{
		if( this.runData == null || this.runOffsets == null )
		{
			return null;
		}

		int width = this.widths[frame] & 0xFF;
		int height = this.heights[frame] & 0xFF;
		if( pixelBuffer.length < width * height )
		{
			pixelBuffer = new int[width * height];
		}
		int[] buffer = pixelBuffer;
		if( colors == null )
		{
			return null;
		}
		byte[] data = this.runData;
		int inputPos = this.runOffsets[frame];
		int outputPos = 0;
		int remaining = width * height;
		if( ( flip & 0x1 ) == 0 )
		{
			while( outputPos < remaining )
			{
				int token = data[inputPos++] & 0xFF;
				int color = colors[token & this.paletteMask];
				int run = token >> this.paletteShift;
				// run-- >= 0 writes run + 1 pixels, so a token of 0 still writes one pixel.
				while( run-- >= 0 )
				{
					buffer[outputPos++] = color;
				}
			}
		}
		else
		{
			// Horizontal flip fills each row right to left; the vertical flip bit is not handled
			// in this decoder.
			int col = width;
			while( remaining > 0 )
			{
				int token = data[inputPos++] & 0xFF;
				int color = colors[token & this.paletteMask];
				int run = token >> this.paletteShift;
				remaining -= run + 1;
				while( run-- >= 0 )
				{
					--col;
					buffer[outputPos + col] = color;
					if( col <= 0 )
					{
						col = width;
						outputPos += width;
					}
				}
			}
		}
		return buffer;
	}

	final void selectPalette( int index )
	{
		this.currentPalette = index;
	}

	/**
	 * Returns the current palette, after building the images of all its frames in frames the
	 * first time the palette is asked for.
	 */
	final int preparePaletteImages()
	{
		if( this.frames[this.currentPalette] == null )
		{
			Image[] images = new Image[this.frameCount];
			for( int i = 0; i < this.frameCount; i++ )
			{
				if( ( this.widths[i] & 0xFF ) > 0 && ( this.heights[i] & 0xFF ) > 0 )
				{
					images[i] = Image.createRGBImage( this.decodeFrame( i, 0, this.palettes[this.currentPalette] ),
							this.widths[i] & 0xFF, this.heights[i] & 0xFF, true );
				}
			}
			this.frames[this.currentPalette] = images;
		}
		return this.currentPalette;
	}

	/** Builds one of the shared palettes from entries of the color table. */
	public static void buildPalette(
			int slot,
			int colorSetIndex,
			int borderColorIndex,
			int orbColorIndex,
			int specialColorIndex,
			boolean useSpecialOverrides,
			int specialOverrideIndex )
	{
		// Sheet 0 images drawn with the old colors leave the cache; the images stored by
		// cacheImages stay.
		for( int i = 0; imageSlots[0] != null && i < imageSlots[0].length; i++ )
		{
			if( imageSlots[0][i] >= 0 )
			{
				imageCache[0][imageSlots[0][i]] = null;
				imageSlots[0][i] = -1;
			}
		}

		// Index -1 gives opaque black, -3 gray, both with entry 31 transparent; -2 clears entries
		// 0..31 and still fills the shared entries below.
		if( colorSetIndex == -1 )
		{
			for( int i = 0; i < 32; i++ )
			{
				builtPalettes[slot][i] = 0xFF000000;
			}
			builtPalettes[slot][31] = 0;
			return;
		}
		if( colorSetIndex == -3 )
		{
			for( int i = 0; i < 32; i++ )
			{
				builtPalettes[slot][i] = 0xFF5F5F5F; // gray
			}
			builtPalettes[slot][31] = 0;
			return;
		}
		if( colorSetIndex == -2 )
		{
			for( int i = 0; i < 32; i++ )
			{
				builtPalettes[slot][i] = 0;
			}
		}
		else
		{
			// The color table is read in rows of 32 entries, so a set index selects row index <<
			// 5.
			for( int i = 16; i < 21; i++ )
			{
				builtPalettes[slot][i] = sharedColors[( colorSetIndex << 5 ) + i];
			}
			for( int i = 12; i < 15; i++ )
			{
				builtPalettes[slot][i] = sharedColors[( colorSetIndex << 5 ) + i];
			}
			builtPalettes[slot][15] = sharedColors[( colorSetIndex << 5 ) + 15];
			builtPalettes[slot][31] = sharedColors[( colorSetIndex << 5 ) + 31];

			// Slot 2 takes entry 0 from table index 192, row 6 entry 0, instead of its own row.
			if( slot == 2 ) {
				builtPalettes[slot][0] = sharedColors[192];
			}
			else
			{
				builtPalettes[slot][0] = sharedColors[colorSetIndex << 5];
			}
		}
		for( int i = 1; i < 5; i++ )
		{
			builtPalettes[slot][i] = sharedColors[( borderColorIndex << 5 ) + i];
		}
		builtPalettes[slot][29] = sharedColors[( borderColorIndex << 5 ) + 4];
		for( int i = 9; i < 12; i++ )
		{
			builtPalettes[slot][i] = sharedColors[( specialColorIndex << 5 ) + i];
		}
		for( int i = 5; i < 9; i++ )
		{
			builtPalettes[slot][i] = sharedColors[( orbColorIndex << 5 ) + i];
		}
		if( useSpecialOverrides )
		{
			if( specialOverrideIndex >= 0 )
			{
				builtPalettes[slot][28] = sharedColors[( specialOverrideIndex << 5 ) + 28];
				builtPalettes[slot][24] = sharedColors[( specialOverrideIndex << 5 ) + 24];
				builtPalettes[slot][25] = sharedColors[( specialOverrideIndex << 5 ) + 25];
			}
			else
			{
				builtPalettes[slot][28] = sharedColors[( borderColorIndex << 5 ) + 4];
				builtPalettes[slot][24] = sharedColors[( borderColorIndex << 5 ) + 3];
				builtPalettes[slot][25] = sharedColors[( borderColorIndex << 5 ) + 4];
			}
			builtPalettes[slot][26] = sharedColors[( borderColorIndex << 5 ) + 2];
			builtPalettes[slot][27] = sharedColors[( borderColorIndex << 5 ) + 3];
		}
		else
		{
			builtPalettes[slot][26] = sharedColors[( colorSetIndex << 5 ) + 17];
			builtPalettes[slot][27] = sharedColors[( colorSetIndex << 5 ) + 18];
			builtPalettes[slot][28] = sharedColors[( colorSetIndex << 5 ) + 19];

			if( specialOverrideIndex >= 0 )
			{
				builtPalettes[slot][24] = sharedColors[( specialOverrideIndex << 5 ) + 24];
				builtPalettes[slot][25] = sharedColors[( specialOverrideIndex << 5 ) + 25];
			}
			else
			{
				builtPalettes[slot][24] = sharedColors[( borderColorIndex << 5 ) + 3];
				builtPalettes[slot][25] = sharedColors[( borderColorIndex << 5 ) + 4];
			}
		}

		// Entries 21..23 always come from row 3 (117..119), whatever the arguments.
		builtPalettes[slot][21] = sharedColors[117];
		builtPalettes[slot][22] = sharedColors[118];
		builtPalettes[slot][23] = sharedColors[119];
	}

	/**
	 * Builds one shared palette for a team look, slot 0 to 49: the colors of buildPalette, then for
	 * a color set of 0 or more the skin row gives entries 12..15 and the hair row entries 16..20
	 * (and 26..28 from its entries 17..19 without the special overrides). The team palettes pass
	 * the color set row for both, which changes nothing. Rainy or snowy matches (weather) and the
	 * look flags only tell looks apart for the caller; they select no colors here.
	 */
	public static void buildLookPalette(
			int slot,
			int colorSetIndex,
			int borderColorIndex,
			int orbColorIndex,
			int specialColorIndex,
			int skinColorIndex,
			int hairColorIndex,
			boolean useSpecialOverrides,
			boolean weather,
			int specialOverrideIndex,
			int lookFlags )
	{
		buildPalette( slot, colorSetIndex, borderColorIndex, orbColorIndex, specialColorIndex, useSpecialOverrides,
				specialOverrideIndex );
		if( colorSetIndex < 0 )
		{
			return;
		}
		for( int i = 12; i < 16; i++ )
		{
			builtPalettes[slot][i] = sharedColors[( skinColorIndex << 5 ) + i];
		}
		for( int i = 16; i < 21; i++ )
		{
			builtPalettes[slot][i] = sharedColors[( hairColorIndex << 5 ) + i];
		}
		if( !useSpecialOverrides )
		{
			builtPalettes[slot][26] = sharedColors[( hairColorIndex << 5 ) + 17];
			builtPalettes[slot][27] = sharedColors[( hairColorIndex << 5 ) + 18];
			builtPalettes[slot][28] = sharedColors[( hairColorIndex << 5 ) + 19];
		}
	}

	/** Expands a 0xARGB4444 color to an ARGB int, each nibble n giving the byte n * 0x11. */
	static int toRgb( short color )
	{
		return ( ( color & 0xF000 ) * 0x11000 ) | ( ( color & 0xF00 ) * 0x1100 ) | ( ( color & 0xF0 ) * 0x110 )
				| ( ( color & 0xF ) * 0x11 );
	}

	public final void drawSprite(
			Graphics g, int x, int y, boolean usePalette, boolean alphaImage, int part, int paletteVariant )
	{
		g.setClip( 0, 0, 320, 240 );
		if( this.type == 0 || this.type == 1 || this.type == 2 || this.type == 3 )
		{
			this.currentPalette = paletteVariant;
		}

		this.drawFrame( g, part, x, y, ( usePalette ? 1 : 0 ) | ( alphaImage ? 2 : 0 ), 0, 0 );
	}

	/**
	 * Draws a piece of a set using the sprite's first palette.
	 * 
	 * @param g
	 * @param set
	 * @param index
	 * @param x
	 * @param y
	 */
	public final void drawAt( Graphics g, int set, int index, int x, int y )
	{
		g.setClip( 0, 0, 320, 240 );
		if( this.type == 0 || this.type == 1 || this.type == 2 || this.type == 3 )
		{
			this.currentPalette = 0;
		}
		this.drawSprite( g, set, index, x, y, 0, 0 );
	}

	public static void clearSlots(int mode)
	{
			// The sheet 1 ring wraps at 30 positions, though the slot array keeps its length; mode
			// is not used.
			slotCapacity[1] = 30;
			for( int j = 0; j < sheetCounts[1]; j++ )
			{
				imageCache[1][j] = null;
			}

			for( int i = 0; i < imageSlots[1].length; i++ )
			{
				imageSlots[1][i] = -1;
			}
	}

	/**
	 * Keeps the sheet 0 images recorded by cacheImages and empties the sheet 0 ring; mode is not
	 * used.
	 */
	public static void clearUnused(int mode)
	{
		slotCapacity[1] = 100;
		for( int j = 0; j < sheetCounts[0]; j++ )
		{
			boolean keep = false;
			for( int i = 0; i < keptImageCount; i++ )
			{
				if( j == keptImageIndices[i] )
				{
					keep = true;
				}
			}
			if( !keep )
			{
				imageCache[0][j] = null;
			}
		}

		for( int i = 0; i < imageSlots[0].length; i++ )
		{
			imageSlots[0][i] = -1;
		}
	}

	/**
	 * Call after every sprite is parsed, since the cache sizes come from sheetCounts.
	 */
	public static void resetCaches(int mode)
	{
		slotCapacity[1] = 100;
		for( int i = 0; i < imageCache.length; i++ )
		{
			imageCache[i] = new Image[sheetCounts[i]];
			imageSlots[i] = new short[slotCapacity[i]];
			for( int j = 0; j < imageSlots[i].length; j++ )
			{
				imageSlots[i][j] = -1;
			}
		}
	}

	public static void clearAllCaches()
	{
		for( int i = 0; i < imageCache.length; i++ )
		{
			imageCache[i] = null;
			imageSlots[i] = null;
			slotCursor[i] = 0;
		}
	}

	public final void cacheImages()
	{
		boolean player = false;
		// Images of slots[3] are recorded so clearUnused keeps them; keptImageIndices holds at most
		// 50.
		if( this == GraphicsUtil.spriteBanks[3] )
		{
			player = true;
		}
		// Type 1 keeps one image range for all palettes, as drawModule reads it.
		int index = this.baseIndex + ( this.type != 1 ? this.currentPalette * this.frameCount : 0 );
		for( int i = this.frameCount - 1; i >= 0; i-- )
		{
			if( player )
			{
				keptImageIndices[keptImageCount++] = index + i;
			}
			imageCache[this.sheetIndex][index + i] = Image.createRGBImage(
					this.decodeFrame( i, 0, this.type == 0 || this.type == 1 ? builtPalettes[this.currentPalette]
							: this.palettes[this.currentPalette] ), this.widths[i] & 0xFF,
					this.heights[i] & 0xFF, true );
		}
		// Runs are freed after caching, so any later uncached decode of this sprite returns null.
		this.clearRuns();

	}

	public static void fillRect( Graphics tempG, int i, int j, int m, int n )
	{
		tempG.fillRect( i, j, m, n );

	}

	public static void drawRect( Graphics tempG, int i, int j, int m, int n )
	{
		tempG.drawRect( i, j, m, n );

	}

	public static void setClip( Graphics tempG, int x, int y, int width, int height )
	{
		tempG.setClip( x, y, width, height );
	}

	public static void drawLine( Graphics tempG, int x1, int y1, int x2, int y2 )
	{
		tempG.drawLine( x1, y1, x2, y2 );
	}

	public static void fillTriangle( Graphics tempG, int x1, int y1, int x2, int y2, int x3, int y3 )
	{
		tempG.fillTriangle( x1, y1, x2, y2, x3, y3 );
	}

	public static void drawArc( Graphics tempG, int x, int y, int width, int height, int startAngle, int arcAngle )
	{
		tempG.drawArc( x, y, width, height, startAngle, arcAngle );
	}

	public static void fillArc( Graphics tempG, int x, int y, int width, int height, int startAngle, int arcAngle )
	{
		tempG.fillArc( x, y, width, height, startAngle, arcAngle );
	}

	public static void drawImage( Graphics tempG, Image image, int x, int y, int anchor )
	{
		tempG.drawImage( image, x, y, anchor );
	}

	/** Draws the whole image with a transform (callers pass 0: the image as it is). */
	public static void drawImage( Graphics tempG, Image image, int x, int y, int anchor, int transform )
	{
		tempG.drawRegion( image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor );
	}

	/** Sets the clip back to the whole 320 by 240 screen. */
	public static void resetState( Graphics tempG )
	{
		tempG.setClip( 0, 0, 320, 240 );
	}

	private static int[]			uncachedTypes	= { 9 };

	public static GraphicsUtil[]	spriteBanks;

}
