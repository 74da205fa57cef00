package unnamed;

final class Sprite {

	/**
	 * Positions matter: chunkOffsets and chunkStrides use these indices, with 0 the header, 1 one
	 * byte per frame (cell count in the low 5 bits, mirror flag in bit 7), 3 anchors, 4 sheet
	 * positions, 5 sizes and 6 offsets. Tags ending in 'b' fall back to the same tag ending in 's'
	 * with 4-byte entries.
	 */
	private static final char[][] chunkTags = {
			{'H', 'D'}, {'F', 'R'}, {'F', 'M'}, {'F', 'b'}, {'S', 'b'},
			{'D', 'b'}, {'O', 'b'}, {'f', 'H'}, {'f', 'A'}, {'f', 'U'}
	};
	/**
	 * Shared by every load call, so a path must become a String before the next call reuses the
	 * buffer.
	 */
	private static StringBuffer pathBuffer = new StringBuffer(32);

	private ImageBuffer[][] images = null;
	private byte[] data = null;
	private short[] frameStarts = null;
	private int[] chunkOffsets = null;
	private byte[] chunkStrides = null;
	private short[] frameWidths = null;
	private int imageCount = 0;
	private int frameCount = 0;
	private int paletteCount = 0;
	private Object nativeFont = null;

	public Sprite() {
	}

	///  Release all resources held by this sprite.
	public final void release() {
		if (images != null) {
			for (int index = 0; index < paletteCount; ++index) {
				for (int j = 0; j < imageCount; ++j) {
					if (images[index][j] != null) {
						images[index][j] = null;
					}
				}
				images[index] = null;
			}
		}
		images = null;
		data = null;
		frameStarts = null;
		chunkOffsets = null;
		chunkStrides = null;
		frameWidths = null;
		nativeFont = null;
	}

	///  Load a sprite from a file path, no palette override.
	///  @param name The file path of the sprite.
	///  @return The new sprite, or `null` if the file could not be loaded.
	public static Sprite load(String name) {
		Sprite sprite = null;
		if ((sprite = new Sprite()).initialize(name, null, 0, 0, 0, 0, 0) == false) {
			sprite = null;
		}
		return sprite;
	}

	///  Load a sprite with colours taken from a palette array.
	///  @param name     The file path of the sprite.
	///  @param palette  Array with palette colours (RGB), starting at byte 8.
	///  @param stride   Bytes between consecutive palette sets in the array.
	///  @param size     Number of colours in a palette set.
	///  @param palettes Number of palette sets.
	///  @return The new sprite, or `null` if the file could not be loaded.
	public static Sprite loadWithPalette(String name, byte[] palette, int stride, int size, int palettes) {
		Sprite sprite = null;
		if (
				(sprite = new Sprite()).initialize(
						name, palette, 8, stride, size,
						palettes,
						-1) == false) {
			sprite = null;
		}
		return sprite;
	}

	///  Load a sprite with one palette set read from a matching `pal.bin`
	///  file; without that file the sprite is loaded as it is.
	///  @param name    The file path of the sprite; `pal.bin` is appended to
	///                 the name without its `.spr` or `.png` extension.
	///  @param variant Index of the palette set inside the `pal.bin` file.
	///  @return The new sprite, or `null` if the file could not be loaded.
	public static Sprite loadPaletteVariant(String name, int variant) {
		Sprite sprite = null;
		pathBuffer.setLength(0);
		pathBuffer.append(name);
		if (name.endsWith(".spr") || name.endsWith(".png")) {
			pathBuffer.setLength(name.length() - 4);
		}
		byte[] palette;
		if ((palette = ByteReader.readResource(pathBuffer + "pal.bin")) != null) {
			sprite = new Sprite();
			int stride = ByteReader.readValue(palette, 4, true);
			// 4 bytes of each stride are not colours: e.g. stride 52 gives 16 RGB colours.
			int size = (stride - 4) / 3;
			if (
					sprite.initialize(
							name, palette,
							8 + variant * stride, stride, size, 1, 1) == false) {
				sprite = null;
			}
		} else {
			sprite = Sprite.load(name);
		}
		return sprite;
	}

	///  Load a sprite with all palette sets of its matching `pal.bin` file;
	///  without that file the `.spr` file of the same name is loaded.
	///  @param name          The file path of the sprite.
	///  @param paletteIndex  Bit mask of the palette sets to build images for.
	///  @return The new sprite, or `null` if the file could not be loaded.
	public static Sprite loadPalettes(String name, int paletteIndex) {
		Sprite sprite = null;
		pathBuffer.setLength(0);
		pathBuffer.append(name);
		if (name.endsWith(".spr") || name.endsWith(".png")) {
			pathBuffer.setLength(name.length() - 4);
		}

		byte[] palette = ByteReader.readResource(pathBuffer + "pal.bin");
		sprite = new Sprite();
		if (palette != null) {
			int stride = ByteReader.readValue(palette, 4, true);
			int size = (stride - 4) / 3;
			// A trailing partial set is dropped: e.g. 172 bytes with stride 52 give 3 sets.
			int colorsets = (palette.length - 8) / stride;
			if (
					sprite.initialize(
							name, palette, 8, stride, size,
							colorsets,
							paletteIndex) == false) {
				sprite = null;
			}
		} else {
			// The concatenation yields a String before load reuses pathBuffer.
			sprite = Sprite.load(pathBuffer + ".spr");
		}
		return sprite;
	}

	///  Create a sprite holding a single 92x18 image.
	///  @return The new sprite.
	public static Sprite createPlaceholder() {
		Sprite sprite = null;
		(sprite = new Sprite()).paletteCount = 1;
		sprite.frameCount = 1;
		sprite.imageCount = 1;
		sprite.images = new ImageBuffer[1][1];
		// data stays null, so size and draw calls use this image.
		sprite.images[0][0] = CharCodec.createBlankImage(92, 18);
		return sprite;
	}

	///  Get a painter for the first image of this sprite.
	public final Painter getGraphics() {
		return images[0][0].getGraphics();
	}

	///  Get the width of a frame.
	///  @param frame  Frame ID to get width of (starting from 0).
	///  @return The frame width in pixels, or `-1` if the frame ID or sprite
	///          is invalid.
	public final int getFrameWidth(int frame) {
		int width = -1;
		if (frame >= 0 && frame < frameCount && imageCount > 0) {
			if (data == null || nativeFont != null) {
				width = images[0][0].getWidth();
			} else if (frameWidths != null) {
				width = frameWidths[frame];
			} else {
				int cells = (data[chunkOffsets[1] + frame] & 0x1f);
				int xPos = chunkOffsets[5] + frameStarts[frame] * chunkStrides[5];
				int offPos = chunkOffsets[6] + frameStarts[frame] * chunkStrides[6];
				int maxRight = 0;
				int minLeft = 0;
				int cellOffset = 0;
				// The width spans from the leftmost cell offset to the rightmost cell edge: e.g. a
				// cell at -3 with width 10 and one at 4 with width 5 span -3 to 9, width 12. The
				// low bit of each stored width selects a sheet, hence the shift.
				for (int cell = 0; cell < cells; cell++) {
					int cellWidth;
					if (chunkStrides[5] == 4) {
						cellWidth = ((data[xPos] & 255) | (data[xPos + 1] & 255) << 8) >> 1;
						if (chunkOffsets[6] > 0) {
							cellOffset = ((data[offPos] & 255) | data[offPos + 1] << 8);
						}
					} else {
						cellWidth = (data[xPos] & 255) >> 1;
						if (chunkOffsets[6] > 0) {
							cellOffset = data[offPos];
						}
					}
					if (cell == 0 || cellOffset < minLeft) {
						minLeft = cellOffset;
					}
					if (cell == 0 || cellOffset + cellWidth > maxRight) {
						maxRight = cellOffset + cellWidth;
					}
					xPos += chunkStrides[5];
					offPos += chunkStrides[6];
				}
				width = maxRight - minLeft;
			}
		}
		return width;
	}

	///  Get the height of a frame.
	///  @param frame  Frame ID to get height of (starting from 0).
	///  @return The frame height in pixels, or `-1` if the frame ID or
	///          sprite is invalid.
	public final int getFrameHeight(int frame) {
		int height = -1;
		if (frame >= 0 && frame < frameCount && imageCount > 0) {
			if (data == null || nativeFont != null) {
				height = images[0][0].getHeight();
			} else {
				int cells = (data[chunkOffsets[1] + frame] & 0x1f);
				int yPos = chunkOffsets[5] + frameStarts[frame] * chunkStrides[5];
				int offPos = chunkOffsets[6] + frameStarts[frame] * chunkStrides[6];
				int maxBottom = 0;
				int minTop = 0;
				int cellOffset = 0;
				// Bounded like the width, using the second value of each size and offset entry;
				// heights are never cached.
				for (int cell = 0; cell < cells; cell++) {
					int cellHeight;
					if (chunkStrides[5] == 4) {
						cellHeight = ((data[yPos + 2] & 255) | (data[yPos + 3] & 255) << 8) >> 1;
						if (chunkOffsets[6] > 0) {
							cellOffset = ((data[offPos + 2] & 255) | data[offPos + 3] << 8);
						}
					} else {
						cellHeight = (data[yPos + 1] & 255) >> 1;
						if (chunkOffsets[6] > 0) {
							cellOffset = data[offPos + 1];
						}
					}
					if (cell == 0 || cellOffset < minTop) {
						minTop = cellOffset;
					}
					if (cell == 0 || cellOffset + cellHeight > maxBottom) {
						maxBottom = cellOffset + cellHeight;
					}
					yPos += chunkStrides[5];
					offPos += chunkStrides[6];
				}
				height = maxBottom - minTop;
			}
		}
		return height;
	}

	///  Get the width of this sprite (of frame 0 for sprite data).
	public final int getWidth() {
		if (data == null || nativeFont != null) {
			return images[0][0].getWidth();
		}
		// Returns -1 when the sprite has no frames.
		return getFrameWidth(0);
	}

	///  Get the height of this sprite (of frame 0 for sprite data).
	public final int getHeight() {
		if (data == null || nativeFont != null) {
			return images[0][0].getHeight();
		}
		return getFrameHeight(0);
	}

	///  Draw this sprite at a position with set anchor.
	///  @param painter The painter to draw the sprite with.
	///  @param x       X-axis position to draw at.
	///  @param y       Y-axis position to draw at.
	///  @param anchor  Drawing anchor to use for the position.
	public final void draw(Painter painter, int x, int y, int anchor) {
		if (data == null || nativeFont != null) {
			painter.drawBitmap(images[0][0], x, y, anchor);
		} else {
			drawFrame(painter, x, y, 0, 0, anchor);
		}
	}

	///  Draw a selected frame of this sprite at a set position.
	///  @param painter      The painter to draw to.
	///  @param x            X-axis position to draw at.
	///  @param y            Y-axis position to draw at.
	///  @param frame        The sprite frame ID to draw (starting from 0).
	///  @param paletteIndex The sprite palette ID to draw with (starting from 0).
	///  @param flags        Alignment flags: 1 centres horizontally, 8 aligns
	///                      right, 2 centres vertically, 32 aligns bottom.
	public final void drawFrame(Painter painter, int x, int y, int frame, int paletteIndex, int flags) {
		int transform = 0;
		if (data == null || nativeFont != null) {
			// Image-backed sprites ignore frame, palette and flags and are drawn with anchor 20,
			// TOP|LEFT.
			if (images != null && images[0] != null) {
				painter.drawBitmap(images[0][0], x, y, 20);
			}
			return;
		} else if (frame < 0 || frame >= frameCount || paletteIndex < 0 || paletteIndex >= paletteCount) {
			return;
		}

		// Horizontal centring wins over right alignment when both flags are set; the same holds
		// vertically.
		if ((flags & 1) != 0) {
			x -= getFrameWidth(frame) >> 1;
		} else if ((flags & 8) != 0) {
			x -= getFrameWidth(frame);
		}

		if ((flags & 2) != 0) {
			y -= getFrameHeight(frame) >> 1;
		} else if ((flags & 32) != 0) {
			y -= getFrameHeight(frame);
		}

		int firstByte = data[chunkOffsets[1] + frame];
		int cellCount = firstByte & 0x1f;
		boolean flipX = ((firstByte >> 7) & 1) == 1;
		// Transform 2 is the MIDP mirror transform; each mirrored cell is placed by reflecting its
		// offset and width around x.
		if (flipX) {
			transform = 2;
		}

		int anchorX = 0;
		int anchorY = 0;
		if (chunkOffsets[3] > 0) {
			int anchorPos = chunkOffsets[3] + frame * chunkStrides[3];
			if (chunkStrides[3] == 4) {
				// Anchor values are unsigned, unlike cell offsets.
				anchorX = (data[anchorPos] & 255)
						| (data[anchorPos + 1] & 255) << 8;
				anchorY = (data[anchorPos + 2] & 255)
						| (data[anchorPos + 3] & 255) << 8;
			} else {
				anchorX = (data[anchorPos] & 255);
				anchorY = (data[anchorPos + 1] & 255);
			}
		}

		short frameStart = frameStarts[frame];
		int cellPos = chunkOffsets[4] + frameStart * chunkStrides[4];
		int srcPos = chunkOffsets[5] + frameStart * chunkStrides[5];
		int offsetPos = chunkOffsets[6] + frameStart * chunkStrides[6];
		int offX = 0;
		int offY = 0;

		// Entry width is taken from the Sb chunk alone; Db and Ob entries are read at the same
		// width.
		if (chunkStrides[4] == 4) {
			for (int cell = 0; cell < cellCount; cell++) {
				int sheetX = (data[cellPos] & 255) | (data[cellPos + 1] & 255) << 8;
				int sheetY = (data[cellPos + 2] & 255) | (data[cellPos + 3] & 255) << 8;
				int packedW = (data[srcPos] & 255) | (data[srcPos + 1] & 255) << 8;
				int packedH = (data[srcPos + 2] & 255) | (data[srcPos + 3] & 255) << 8;
				if (chunkOffsets[6] > 0) {
					// The high byte is not masked, so offsets are signed 16-bit; in the 8-bit
					// branch the byte itself is signed. Without an Ob chunk the offsets stay 0.
					offX = (data[offsetPos] & 255) | data[offsetPos + 1] << 8;
					offY = (data[offsetPos + 2] & 255) | data[offsetPos + 3] << 8;
				}
				// The low bit of each packed size picks one of up to four sheet images: e.g.
				// packedW 21 and packedH 30 give width 10, height 15 and sheet 2, so imageCount
				// must exceed every sheet used.
				int subFrame = ((packedW & 1) << 1) | (packedH & 1);
				int width = packedW >> 1;
				int height = packedH >> 1;

				int dx;
				int dy;
				if (flipX) {
					dx = x - width - offX + anchorX;
					dy = y + offY;
				} else {
					dx = x + offX - anchorX;
					dy = y + offY - anchorY;
				}
				painter.drawBitmapRegion(
						images[paletteIndex][subFrame],
						sheetX, sheetY, width, height, transform, dx, dy, 20);

				cellPos += chunkStrides[4];
				srcPos += chunkStrides[5];
				offsetPos += chunkStrides[6];
			}
		} else {
			for (int cell = 0; cell < cellCount; cell++) {
				int sheetX = (data[cellPos] & 255);
				int sheetY = (data[cellPos + 1] & 255);
				int packedW = (data[srcPos] & 255);
				int packedH = (data[srcPos + 1] & 255);
				if (chunkOffsets[6] > 0) {
					offX = data[offsetPos];
					offY = data[offsetPos + 1];
				}
				int subFrame = ((packedW & 1) << 1) | (packedH & 1);
				int width = packedW >> 1;
				int height = packedH >> 1;

				int dx;
				int dy;
				if (flipX) {
					dx = x - width - offX + anchorX;
					dy = y + offY;
				} else {
					dx = x + offX - anchorX;
					dy = y + offY - anchorY;
				}
				painter.drawBitmapRegion(
						images[paletteIndex][subFrame],
						sheetX, sheetY, width, height, transform, dx, dy, 20);

				cellPos += chunkStrides[4];
				srcPos += chunkStrides[5];
				offsetPos += chunkStrides[6];
			}
		}
	}

	///  Draw a region of this sprite to a set position.
	///  @param painter The painter to draw to.
	///  @param sprX    X-axis position of the region to draw.
	///  @param sprY    Y-axis position of the region to draw.
	///  @param width   Width of the area to draw.
	///  @param height  Height of the area to draw.
	///  @param x       X-axis position to draw at.
	///  @param y       Y-axis position to draw at.
	///  @param anchor  Drawing anchor for the image position.
	public final void drawRegion(Painter painter, int sprX, int sprY, int width, int height, int x, int y, int anchor) {
		// Always the first sheet of the first palette set, with no transform.
		painter.drawBitmapRegion(images[0][0], sprX, sprY, width, height, 0, x, y, anchor);
	}

	///  Make this sprite's phone font, in the colour of a palette's image, the current font.
	///  @param paletteIndex The palette ID whose image gives the colour.
	///  @return The {Font, colour} handle, or `null` if the palette ID is invalid or the
	///          sprite has no native font.
	public final Object selectFont(int paletteIndex) {
		if (paletteIndex >= 0 && paletteIndex < paletteCount && nativeFont != null) {
			CharCodec.setFont(nativeFont);
			CharCodec.setFontImage(images[paletteIndex][0]);
			return CharCodec.makeFontHandle();
		}
		return null;
	}

	///  Draw text with this sprite's font.
	///  @param text         The text to draw.
	///  @param length       Number of glyphs to draw.
	///  @param painter      The painter to draw to.
	///  @param x            X-axis position to draw at.
	///  @param y            Y-axis position to draw at.
	///  @param paletteIndex The sprite palette ID to draw with (starting from 0).
	///  @param anchor       Drawing anchor to use for the position.
	public final void drawText(TextBuffer text, int length, Painter painter, int x, int y, int paletteIndex, int anchor) {
		CharCodec.setPainter(painter);
		// A failed selection is ignored and the text is still drawn.
		selectFont(paletteIndex);
		CharCodec.drawText(text, 0, length, x, y, anchor);
	}

	///  Draw lines of text with this sprite's font using the first palette.
	///  @param text    The text to draw.
	///  @param offsets The line table built by CharCodec.buildText.
	///  @param start   The index to start drawing from.
	///  @param length  Number of glyphs to draw.
	///  @param painter The painter to draw to.
	///  @param x       X-axis position to draw at.
	///  @param y       Y-axis position to draw at.
	///  @param anchor  Drawing anchor to use for the position.
	public final void drawTextLines(TextBuffer text, short[] offsets, int start, int length, Painter painter, int x, int y, int anchor) {
		CharCodec.setPainter(painter);
		selectFont(0);
		CharCodec.drawTextOffsets(text, offsets, start, length, x, y, anchor);
	}

	private static int findChunk(byte[] bytes, char first, char second) {
		int pos = 4;
		// After the 4-byte file header each chunk is a 2-character tag, a 16-bit little-endian
		// length and the data; e.g. a chunk at 4 with length 6 has its data at 8 and the next
		// chunk at 14. Found offsets are always at least 8, so callers test for > 0.
		for (int top = bytes.length; pos < top; pos += ((bytes[pos + 2] & 255) | (bytes[pos + 3] & 255) << 8) + 4) {
			if (bytes[pos] == (byte) first && bytes[pos + 1] == (byte) second) {
				return pos + 4;
			}
		}
		return -1;
	}

	private static int readValue(Sprite sprite, int pos) {
		return ByteReader.readValue(sprite.data, pos, true);
	}

	private boolean initialize(String name, byte[] palette, int paletteOffset, int paletteStride, int paletteSize, int paletteCount, int paletteMask) {
		boolean ok = false;
		// This branch succeeds even if the .rff resource is missing; its single image still comes
		// from the .png name.
		if (name.endsWith("font.png")) {
			// Font RFF data resource
			pathBuffer.setLength(0);
			pathBuffer.append(name);
			pathBuffer.setLength(name.length() - 4);
			pathBuffer.append(".rff");
			data = ByteReader.readResource(pathBuffer.toString());
			nativeFont = CharCodec.createFont(data);
			imageCount = 1;
			frameCount = 1;
			ok = true;
		} else if (name.endsWith(".spr")) {
			boolean success = false;
			data = ByteReader.readResource(name);
			if (data != null) {
				chunkOffsets = new int[10];
				chunkStrides = new byte[10];
				for (int chunk = 0; chunk < 10; ++chunk) {
					chunkOffsets[chunk] = findChunk(data, chunkTags[chunk][0], chunkTags[chunk][1]);
					chunkStrides[chunk] = 2;
					if (chunkTags[chunk][1] == 'b' && chunkOffsets[chunk] == -1) {
						chunkOffsets[chunk] = findChunk(data, chunkTags[chunk][0], 's');
						chunkStrides[chunk] = 4;
					}
				}
				success = true;
				if (chunkOffsets[0] > 0) {
					// The header holds the frame count at 0, the duplicate count at 2 and the
					// sheet image count in the byte at 4; without a header chunk imageCount stays
					// 0.
					imageCount = (data[chunkOffsets[0] + 4] & 255);
				}
			}

			if (success) {
				// This local frame count shadows the images field.
				int images = this.readValue(this, chunkOffsets[0]);
				int duplicates = this.readValue(this, chunkOffsets[0] + 2);
				this.frameCount = images;
				this.frameStarts = new short[images];
				int frameIndex = 0;
				int cellTotal = 0;
				int cellsPos = chunkOffsets[1];
				int dupPos = chunkOffsets[2];
				// Duplicate frames take no cells of their own. FM entries are 4-byte (frame,
				// source) pairs and must be sorted by frame, since dupPos only advances on a
				// match.
				while (frameIndex < images) {
					if (duplicates > 0 && this.readValue(this, dupPos) == frameIndex) {
						dupPos += 4;
					} else {
						frameStarts[frameIndex] = (short) cellTotal;
						cellTotal += (data[cellsPos] & 0x1f);
					}
					frameIndex++;
					cellsPos++;
				}
				int dupIndex = 0;
				int dupEntry = chunkOffsets[2];
				// E.g. frames 0 (3 cells), 1 (duplicate of 0) and 2 (2 cells) get starts 0, unset
				// and 3; this pass then sets frame 1 to 0.
				while (dupIndex < duplicates) {
					frameStarts[this.readValue(this, dupEntry)] =
							frameStarts[this.readValue(this, dupEntry + 2)];
					dupIndex++;
					dupEntry += 4;
				}
				if (chunkOffsets[7] > 0) {
					// Runs after frameStarts is complete and while frameWidths is still null, so
					// getFrameWidth computes instead of reading the cache.
					short[] widths = new short[images];
					for (int k = 0; k < images; k++) {
						widths[k] = (short) this.getFrameWidth(k);
					}
					frameWidths = widths;
				}
				ok = true;
			}
		} else {
			// Any other name, such as a .png, loads one image and leaves data null, so the sprite
			// draws as a plain image.
			imageCount = 1;
			frameCount = 1;
			ok = true;
		}
		// Set before loadImages, which sizes the images array by paletteCount; without a palette
		// array only one set is built.
		this.paletteCount = 1;
		if (palette != null) {
			this.paletteCount = paletteCount;
		}
		if (ok) {
			ok = loadImages(name, palette, paletteOffset, paletteStride, paletteSize, paletteMask);
		}
		return ok;
	}

	private boolean loadImages(String name, byte[] palette, int offset, int paletteStride, int paletteSize, int paletteMask) {
		int digitPos = 0;
		boolean ok = true;

		pathBuffer.setLength(0);
		pathBuffer.append(name);
		pathBuffer.setLength(name.length() - 4);
		if (imageCount > 1) {
			pathBuffer.append("_0");
			digitPos = pathBuffer.length() - 1;
		}
		pathBuffer.append(".png");

		images = new ImageBuffer[paletteCount][imageCount];

		try {
			for (int frame = 0; frame < imageCount; frame++) {
				if (imageCount > 1) {
					// frame + 48 writes an ASCII digit, giving base_0.png to base_9.png; e.g.
					// "hero.spr" with two sheets loads hero_0.png and hero_1.png. Only one
					// character is written.
					pathBuffer.setCharAt(digitPos, (char) (frame + 48));
				}

				if (palette != null) {
					// The resource size, not the array length, bounds the chunk scan and is passed
					// to createImage.
					int imageSize = ByteReader.resourceSize(pathBuffer.toString());
					byte[] bytes;
					if ((bytes = ByteReader.readResource(pathBuffer.toString())) != null) {
						int limit = imageSize;
						byte[] src = bytes;
						int pos = 8;
						int plteStart;
						// Find the data of the PNG's PLTE chunk
						while (true) {
							if (pos >= limit) {
								plteStart = -1;
								break;
							}
							if (src[pos + 4] == 'P' && src[pos + 5] == 'L' && src[pos + 6] == 'T' && src[pos + 7] == 'E') {
								plteStart = pos + 8;
								break;
							}
							// PNG chunks are a 4-byte big-endian length, a 4-byte type, the data
							// and a 4-byte CRC, so the next chunk starts length + 12 bytes on; the
							// scan starts at 8 to skip the signature.
							pos += ((src[pos] & 255) << 24
									| (src[pos + 1] & 255) << 16
									| (src[pos + 2] & 255) << 8
									| (src[pos + 3] & 255)) + 8 + 4;
						}
						int plte = plteStart;
						int slot = 0;
						int palOffset = offset;
						// The same bytes array is patched for each selected set and decoded at
						// once, so each image gets only its own colours. Sets left out of the mask
						// keep a null image, but palOffset still steps past them.
						while (slot < paletteCount) {
							if ((paletteMask & 1 << slot) != 0) {
								// Without a PLTE chunk the file is decoded unchanged for each
								// selected set.
								if (plte > 0) {
									// Only the first paletteSize colours, 3 bytes each, are
									// replaced; later PLTE entries keep the file's colours.
									for (int k = 0; k < paletteSize * 3; k++) {
										bytes[plte + k] = palette[palOffset + k];
									}
									// Recompute the CRC of the changed PLTE chunk
									int chunkPos = plte;
									byte[] crcBuf = bytes;
									// chunkPos steps back from the PLTE data to its type field
									// because the CRC covers type and data; chunkLen adds those 4
									// type bytes, and the result goes big-endian right after the
									// data.
									chunkPos -= 4;
									int chunkLen = ((crcBuf[chunkPos - 4] & 255) << 24 | (crcBuf[chunkPos - 3] & 255) << 16 | (crcBuf[chunkPos - 2] & 255) << 8 | (crcBuf[chunkPos - 1] & 255)) + 4;
									int crc = -1;
									for (int n = 0; n < chunkLen; n++) {
										int val = (crc ^ crcBuf[n + chunkPos]) & 255;
										int bit = 0;
										while (bit < 8) {
											if ((val & 1) != 0) {
												val = (int) 3988292384L ^ val >>> 1;
											} else {
												val >>>= 1;
											}
											bit++;
										}
										crc = val ^ crc >>> 8;
									}
									int crcFinal = -1 ^ crc;
									crcBuf[chunkPos + chunkLen] = (byte) (crcFinal >> 24);
									crcBuf[chunkPos + chunkLen + 1] = (byte) (crcFinal >> 16);
									crcBuf[chunkPos + chunkLen + 2] = (byte) (crcFinal >> 8);
									crcBuf[chunkPos + chunkLen + 3] = (byte) crcFinal;
								}
								this.images[slot][frame] = CharCodec.createImage(bytes, imageSize);
								this.images[slot][frame].getWidth();
							}
							slot++;
							palOffset += paletteStride;
						}
					}
				} else {
					this.images[0][frame] = ByteReader.loadImage(pathBuffer.toString());
				}
			}
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}

}
