/*
 * Renders the playfield and status panel of a 176 by 220 screen, and keeps the camera that decides
 * which part of the tile map is visible. GameLogic gives positions in world units of 64 per tile.
 * updateView turns the focus into a view rectangle in map pixels of 12 per tile, and drawView
 * walks the visible tiles (wrapping across map edges where Level allows), then draws projectiles,
 * enemies, heroes and the HUD. loadLevelAssets runs one loading step per call and fills the static
 * sprite fields that drawView, drawCell and drawObject read; releaseSprites and unloadFloorData
 * drop them again. The animation queries near the end report whether a hero, monster or projectile
 * is on its hit frame or has finished.
 */
package unnamed;

final class LevelView
{


   /**
    * Loaded by loadFloorData with 13 bytes per row and cleared by unloadFloorData; nothing in this
    * class reads it.
    */
   public static byte[][] dragonYOffsets;

   /**
    * Indexed by map type, then map variant, in loading step 20 outside the in-game mode to pick
    * the palette of the breakable wall sheet; the alternate sheet uses the next palette id.
    */
   private static byte[][] wallPaletteIds;

   /**
    * Floor fill colour per map theme and variant, read in step 20 when Level is not in game.
    */
   private static int[][] floorColours;

   /**
    * Floor colours indexed by wallVariant, used in game when the stage is not at its start.
    */
   private static int[] floorColoursD;

   /**
    * Floor colours indexed by wallVariant, used in game at stage start.
    */
   private static int[] floorColoursC;

   /**
    * Incremented once per tick; drives the looping frames of fixtures, pickups, generators and
    * force fields, and the hero flicker on treasure levels.
    */
   private static int tickCount;

   /**
    * Ticks of shaking left; tick decrements it on every call and randomises the offsets only while
    * it was still positive.
    */
   private static int shakeTicks;

   private static int shakeAmount;

   /**
    * Random camera jitter in map pixels, added to the focus only in squad mode.
    */
   private static int shakeOffsetX;

   private static int shakeOffsetY;

   /**
    * Set by requestRedraw and by loading step 31; drawView clears the whole screen once and then
    * resets it.
    */
   private static boolean redrawBackground;

   /**
    * When set, drawView repaints the bottom status panel and then clears the flag.
    */
   private static boolean redrawPanel;

   /**
    * Height in pixels of the status panel at the bottom of the 220-pixel screen, set in loading
    * step 18.
    */
   private static int panelHeight;

   private static Sprite pauseIcon;

   private static Sprite hudIcons;

   /**
    * Width of one HUD icon: the icon sheet is split into 8 equal columns.
    */
   private static int iconSize;

   /**
    * Camera centre in map pixels (12 per tile), recomputed by updateView.
    */
   private static int focusX;

   
   private static int focusY;

   /**
    * The camera centre converted back to world units (64 per tile).
    */
   private static int mapFocusX;

   private static int mapFocusY;

   /**
    * Half the view size in world units plus one tile of 64, computed in step 20.
    */
   private static int halfWidth;

   private static int halfHeight;

   /**
    * Screen position of the view's top-left corner; the view is centred horizontally and within
    * the space above the panel.
    */
   private static int offsetX;

   
   private static int offsetY;

   
   /**
    * Size of the playfield view in screen pixels, set by setViewSize.
    */
   private static int viewWidth;

   private static int viewHeight;

   
   /**
    * Visible span in map pixels; when the map wraps and the view crosses the edge, viewLeft ends
    * up greater than viewRight.
    */
   private static int viewLeft;

   private static int viewRight;

   
   private static int viewTop;

   private static int viewBottom;

   
   /**
    * Tile range covered by the view; it wraps the same way, so firstCol may exceed lastCol.
    */
   private static int firstCol;

   private static int firstRow;

   private static int lastCol;

   private static int lastRow;

   /**
    * Tiles that fit across the view, plus two for the partial tiles at the edges.
    */
   private static int colCount;
   private static int rowCount;

   /**
    * Map size in pixels, 12 per tile, set in step 20.
    */
   private static int mapPixelWidth;
   private static int mapPixelHeight;

   private static Sprite wallSprites;

   private static Sprite doorSprites;

   private static Sprite openDoorSprites;

   private static Sprite riverSprites;

   /**
    * Breakable wall sheets: the first is used when a wall has exactly 2 hits, the alternate at any
    * other count.
    */
   private static Sprite dwallSprites;

   private static Sprite dwallAltSprites;

   /**
    * Colour filled under the tiles on every frame that is not blinking.
    */
   private static int floorColour;

   /**
    * River lookup with 9 entries per river cell code, indexed by the cell data, giving the tile in
    * the river sheet; 255 draws nothing.
    */
   private static byte[] riverTiles;
   
   private static Animation pickupSprites;

   private static Animation generatorSprites;

   private static Animation objectSprites;

   private static Animation forceFieldSprites;

   /**
    * Door tile size in pixels: 18 in game and 24 otherwise, larger than the 12-pixel cell.
    */
   private static int doorSize;

   private static Animation[] heroSprites;

   private static Animation[] monsterSprites;

   /**
    * Offset of the animation 1 part of the type 8 monster from its position, set in the static
    * block.
    */
   private static int labelOffsetX;

   private static int labelOffsetY;

   private static Animation[] projectileSprites;

   /**
    * Sheet or palette variant of the in-game stage, chosen in step 20 and reused for objects, the
    * ground attack projectile and the floor colours.
    */
   private static int wallVariant;

   /**
    * Reads the colour and palette tables; it must run before loadLevelAssets step 20, which
    * indexes them.
    */
   public static void loadFloorData()
   {
      floorColours = ByteReader.readIntRows("/floorcolours.bin");
      wallPaletteIds = ByteReader.readByteRows("/dwallpaletteids.bin", 7);
      dragonYOffsets = ByteReader.readByteRows("/dragonyoffsets.bin", 13);
      floorColoursD = ByteReader.readInts("/qfloorcoloursd.bin");
      floorColoursC = ByteReader.readInts("/qfloorcoloursc.bin");
   }

   /**
    * Drops the tables read by loadFloorData, so loadFloorData must run again before another step
    * 20.
    */
   public static void unloadFloorData()
   {
      wallPaletteIds = null;
      floorColours = null;
      dragonYOffsets = null;
      floorColoursD = null;
      floorColoursC = null;
   }

   /**
    * Starts a camera shake lasting steps ticks with offsets bounded by amount; a new call replaces
    * any shake in progress.
    */
   public static void setShake(int steps, int amount)
   {
      shakeTicks = steps;
      shakeAmount = amount;
   }

   /**
    * Advances the animation clock and the shake, once per game tick.
    */
   public static void tick()
   {
      System.out.println( "  Local build" );
      tickCount++;
      // Post-decrement: with shakeTicks at 3, three calls shake and the fourth sets zero offsets;
      // afterwards the counter keeps falling below zero.
      if (shakeTicks-- > 0)
      {
         // The bounds handed to randomRange are -amount and amount + 1, so amount 2 passes -2 and
         // 3.
         shakeOffsetX = MathUtil.randomRange(-shakeAmount, shakeAmount + 1);
         shakeOffsetY = MathUtil.randomRange(-shakeAmount, shakeAmount + 1);
      }
      else
      {
         shakeOffsetX = 0;
         shakeOffsetY = 0;
      }
      
   }

   /**
    * Asks drawView to clear the full screen and repaint the panel on its next call.
    */
   public static void requestRedraw()
   {
      redrawBackground = true;
      redrawPanel = true;
   }

   /**
    * Draws one frame: a full clear if requested; then either a solid pulse colour while the level
    * blinks, or the floor, tiles, objects and actors; then the boss bar and the panel. overdraw
    * makes the panel area get cleared without its contents.
    */
   public static void drawView(Painter painter, boolean overdraw)
   {
      int tileSize = 12;
      if (redrawBackground)
      {
         painter.setColor(0);
         painter.fillRect(0, 0, 176, 220);
         redrawBackground = false;
      }
      // While blinking, the whole view is one colour and no tiles or actors are drawn.
      if (Level.isBlinking())
      {
         clipToView(painter);
         painter.setColor(Level.getPulseColor());
         painter.fillRect(offsetX, offsetY, viewWidth, viewHeight);
      }
      else
      {
         clipToView(painter);
         painter.setColor(floorColour);
         painter.fillRect(offsetX, offsetY, viewWidth, viewHeight);
         painter.setClip(offsetX, offsetY, viewWidth, viewHeight);
         // Tile indexes of the view edges; the right and bottom use viewLeft plus the width, which
         // can pass the map edge before being wrapped or clamped below.
         int leftTile = viewLeft / tileSize;
         int topTile = viewTop / tileSize;
         int rightTile = (viewLeft + viewWidth) / tileSize;
         int bottomTile = (viewTop + viewHeight) / tileSize;
         int tileColA;
         int tileColB;
         if (Level.isWrapX())
         {
            // The modulo brings indexes past the edge back: on a 40-tile map, viewLeft 428 and
            // width 164 give tiles 35 and 49, so tileColA is 35 and tileColB is 9.
            tileColA = leftTile % Level.getWidth();
            tileColB = rightTile % Level.getWidth();
         }
         else
         {
            // Without wrapping, the indexes are held inside the map.
            tileColA = MathUtil.clamp(leftTile, 0, Level.getWidth() - 1);
            tileColB = MathUtil.clamp(rightTile, 0, Level.getWidth() - 1);
         }
         int tileRowA;
         int tileRowB;
         if (Level.isWrapY())
         {
            tileRowA = topTile % Level.getHeight();
            tileRowB = bottomTile % Level.getHeight();
         }
         else
         {
            tileRowA = MathUtil.clamp(topTile, 0, Level.getHeight() - 1);
            tileRowB = MathUtil.clamp(bottomTile, 0, Level.getHeight() - 1);
         }
         int startCol = tileColA;
         int startRow = tileRowA;
         int endCol = tileColB;
         int endRow = tileRowB;
         // when the view wraps around the map edge, the part past the edge is drawn from tile 0
         int wrapEndCol = -1;
         int wrapEndRow = -1;
         // A start after the end marks a wrap: the first pass runs to the last column or row, and
         // wrapEndCol or wrapEndRow tells the extra passes how far to go from 0; otherwise both
         // stay -1 and those loops do nothing. In the example, endCol becomes 39 and wrapEndCol 9.
         if (tileColA > tileColB && tileRowA > tileRowB)
         {
            endCol = Level.getWidth() - 1;
            endRow = Level.getHeight() - 1;
            wrapEndCol = tileColB;
            wrapEndRow = tileRowB;
         }
         else if (tileColA > tileColB)
         {
            endCol = Level.getWidth() - 1;
            wrapEndCol = tileColB;
         }
         else if (tileRowA > tileRowB)
         {
            endRow = Level.getHeight() - 1;
            wrapEndRow = tileRowB;
         }
         // Screen position of the first tile, shifted left and up by how far the view starts
         // inside it; viewLeft 428 gives 428 % 12 = 8 pixels.
         int baseX = offsetX - viewLeft % tileSize;
         int baseY = offsetY - viewTop % tileSize;
         // The wrapped part starts right after the first pass: columns 35 to 39 are 5 tiles, so it
         // begins 60 pixels right of baseX.
         int wrapBaseX = baseX + (endCol - startCol + 1) * tileSize;
         int wrapBaseY = baseY + (endRow - startRow + 1) * tileSize;
         int rowY1 = baseY;
         // There are four cell passes: the main block, the columns wrapped past the right edge,
         // the rows wrapped past the bottom, and the corner that wraps both ways.
         for (int row1 = startRow; row1 <= endRow; ++row1)
         {
            int colX1 = baseX;
            for (int col1 = startCol; col1 <= endCol; ++col1)
            {
               drawCell(painter, colX1, rowY1, col1, row1);
               colX1 += tileSize;
            }
            rowY1 += tileSize;
         }

         int rowY2 = baseY;
         for (int row2 = startRow; row2 <= endRow; ++row2)
         {
            int colX2 = wrapBaseX;
            for (int col2 = 0; col2 <= wrapEndCol; ++col2)
            {
               drawCell(painter, colX2, rowY2, col2, row2);
               colX2 += tileSize;
            }
            rowY2 += tileSize;
         }

         int wrapRowY3 = wrapBaseY;
         for (int row3 = 0; row3 <= wrapEndRow; ++row3)
         {
            int colX3 = baseX;
            for (int col3 = startCol; col3 <= endCol; ++col3)
            {
               drawCell(painter, colX3, wrapRowY3, col3, row3);
               colX3 += tileSize;
            }
            wrapRowY3 += tileSize;
         }

         int wrapY4 = wrapBaseY;
         for (int row4 = 0; row4 <= wrapEndRow; ++row4)
         {
            int colX4 = wrapBaseX;
            for (int col4 = 0; col4 <= wrapEndCol; ++col4)
            {
               drawCell(painter, colX4, wrapY4, col4, row4);
               colX4 += tileSize;
            }
            wrapY4 += tileSize;
         }

         // Objects go through the same four passes after all cells are done, so they lie over
         // every wall and river tile, including tiles in neighbouring passes.
         int rowY5 = baseY;
         for (int row5 = startRow; row5 <= endRow; ++row5)
         {
            int colX5 = baseX;
            for (int col5 = startCol; col5 <= endCol; ++col5)
            {
               drawObject(painter, colX5, rowY5, col5, row5);
               colX5 += tileSize;
            }
            rowY5 += tileSize;
         }

         int rowY6 = baseY;
         for (int row6 = startRow; row6 <= endRow; ++row6)
         {
            int colX6 = wrapBaseX;
            for (int col6 = 0; col6 <= wrapEndCol; ++col6)
            {
               drawObject(painter, colX6, rowY6, col6, row6);
               colX6 += tileSize;
            }
            rowY6 += tileSize;
         }

         int wrapRowY7 = wrapBaseY;
         for (int row7 = 0; row7 <= wrapEndRow; ++row7)
         {
            int colX7 = baseX;
            for (int col7 = startCol; col7 <= endCol; ++col7)
            {
               drawObject(painter, colX7, wrapRowY7, col7, row7);
               colX7 += tileSize;
            }
            wrapRowY7 += tileSize;
         }

         int wrapY8 = wrapBaseY;
         for (int row8 = 0; row8 <= wrapEndRow; ++row8)
         {
            int colX8 = wrapBaseX;
            for (int col8 = 0; col8 <= wrapEndCol; ++col8)
            {
               drawObject(painter, colX8, wrapY8, col8, row8);
               colX8 += tileSize;
            }
            wrapY8 += tileSize;
         }

         // A ring around the first unit marks stage start or stage end, or a powered-up unit while
         // the stage runs.
         int stageMarker = !Level.isStageStart() && !Level.isStageEnd() ? 0 : 1;
         boolean frozenMarker = Level.isStageRun() && Level.isPoweredUp();
         if (stageMarker != 0 || frozenMarker)
         {
            int screenX = toScreenX(GameLogic.getUnitX(0));
            int screenY = toScreenY(GameLogic.getUnitY(0));
            painter.setColor(10554637);
            painter.drawCircle(screenX - 9, screenY - 9);
         }

         // The projectile passes surround the actors: this pass draws shots whose blast flag is
         // set, below enemies and heroes; the pass with true draws the rest above them.
         drawProjectiles(painter, false);
         for (int active = 0; active < GameLogic.getActiveCount(); ++active)
         {
            int enemyIndex;
            // Dead slots are skipped; at stage end the boss slot is left out here and drawn after
            // the heroes, so it appears on top.
            if (GameLogic.isEnemyAlive(enemyIndex = GameLogic.getActiveEnemy(active)) && (!Level.isStageEnd() || enemyIndex != GameLogic.getBossSlot()))
            {
               drawEnemy(painter, enemyIndex);
            }
         }

         for (int unit = 0; unit < GameLogic.getUnitCount(); ++unit)
         {
            // On treasure levels heroes are drawn only on even ticks, so they flicker.
            if (!Level.isTreasureLevel() || (tickCount & 1) == 0)
            {
               int screenX = toScreenX(GameLogic.getUnitX(unit));
               int screenY = toScreenY(GameLogic.getUnitY(unit));
               heroSprites[GameLogic.getUnitType(unit)].draw(painter, screenX, screenY, GameLogic.getUnitAnim(unit), GameLogic.getUnitFrame(unit), GameLogic.getUnitDirection(unit), 0);
            }
         }

         if (Level.isStageEnd())
         {
            drawEnemy(painter, GameLogic.getBossSlot());
         }

         drawProjectiles(painter, true);
         // A black rectangle covers the secret area; its size in tiles is scaled to pixels, so
         // width 3 gives (3 << 6) * 12 >> 6 = 36 pixels.
         if (Level.isStageRun() && Level.getSecretWidth() > 0)
         {
            clipToView(painter);
            painter.setColor(0);
            painter.fillRect(toScreenX(Level.getSecretX() << 6), toScreenY(Level.getSecretY() << 6), (Level.getSecretWidth() << 6) * tileSize >> 6, (Level.getSecretHeight() << 6) * tileSize >> 6);
         }
      }

      // The clip is reset so the boss bar and the panel can draw outside the view.
      painter.setClip(0, 0, 176, 220);
      if (Level.isStageEnd())
      {
         int slotValue = 0;
         int slotMax = 1;
         // With no boss in the slot the bar shows 0 of 1, which draws an empty bar without
         // dividing by zero.
         if (GameLogic.getEnemyType(GameLogic.getBossSlot()) != -1)
         {
            slotValue = GameLogic.getEnemyHealth(GameLogic.getBossSlot());
            slotMax = GameLogic.getEnemyMaxHealth(GameLogic.getBossSlot());
         }

         int width = 100;
         if (Level.isFinalStage())
         {
            width = 140;
         }

         int iconRowH = MenuScreen.getLineHeight(1);
         int rowTop = offsetY + viewHeight - iconRowH;
         // Parsed as (152 - width) >> 1: 26 for width 100 and 6 for width 140; the bar itself
         // starts 24 pixels further right, after the label.
         int barX = 152 - width >> 1;
         painter.setColor(0);
         painter.fillRect(0, rowTop, 176, iconRowH);
         MenuScreen.drawLabel(painter, barX, rowTop, 243, 0, 20);
         // The 7-pixel bar is centred in the row: a 15-pixel row puts it (15 - 7 + 1) / 2 = 4
         // pixels down.
         drawBar(painter, slotValue, slotMax, barX + 24, rowTop + (iconRowH - 7 + 1) / 2, width, 7);
      }

      // overdraw only blacks out the panel; redrawPanel is cleared either way, so a later
      // requestPanelRedraw is needed to show the contents again.
      if (redrawPanel || overdraw)
      {
         painter.setColor(0);
         painter.fillRect(0, 220 - panelHeight, 176, panelHeight);
         if (!overdraw)
         {
            // Squad panel: the first unit's label, health and bombs go on the left, then a small
            // label and health bar for each other unit, stacked 9 pixels apart on the right.
            if (Level.isSquadMode())
            {
               int panelTop = 220 - panelHeight;
               MenuScreen.drawLabel(painter, 2, panelTop + 2, 153, GameLogic.getUnitType(0), 20);
               drawBar(painter, GameLogic.getUnitHealth(0), GameLogic.getUnitMaxHealth(0), 2, panelTop + 13, 75, 8);
               drawBombRow(painter, 16, panelTop + 24, 64);
               int slotY = 15;
               for (int slot = 0; slot < GameLogic.getUnitCount(); ++slot)
               {
                  if (slot != 0)
                  {
                     MenuScreen.drawLabel(painter, 123, panelTop - 8 + slotY, 153, GameLogic.getUnitType(slot), 24);
                     drawBar(painter, GameLogic.getUnitHealth(slot), GameLogic.getUnitMaxHealth(slot), 124, panelTop - 6 + slotY, 36, 6);
                     slotY += 9;
                  }
               }
            }
            else if (Level.isArenaMode())
            {
               int panelTop = 220 - panelHeight;
               MenuScreen.drawLabel(painter, 2, panelTop + 4, 153, GameLogic.getUnitType(0), 20);
               drawBar(painter, GameLogic.getUnitHealth(0), GameLogic.getUnitMaxHealth(0), 2, panelTop + 15, 84, 8);
               drawBombRow(painter, 16, panelTop + 25, 75);
               MenuScreen.drawLabel(painter, 94, panelTop + 4, 197, 0, 20);
               MenuScreen.drawText(94, panelTop + 15, new StringBuffer().append("").append(Level.getScore()).toString());
               MenuScreen.drawLabel(painter, 150, panelTop + 4, 198, 0, 20);
               // Time left is shown rounded up in units of 40 ticks and never below 0: 41 gives 2,
               // 40 gives 1, and -50 gives 0.
               MenuScreen.drawText(150, panelTop + 15, new StringBuffer().append("").append(MathUtil.max((Level.getTimeLeft() + 39) / 40, 0)).toString());
            }
            else
            {
               drawStatsPanel(painter);
            }

            // The pause icon sits in the bottom-right corner of the screen.
            pauseIcon.draw(painter, 176 - pauseIcon.getWidth(), 220 - pauseIcon.getHeight(), 20);
         }

         redrawPanel = false;
      }

   }

   public static void requestPanelRedraw()
   {
      redrawPanel = true;
   }

   /**
    * Single-hero panel: it clips to the panel and shows the hero label, health and score, then
    * either the treasure timer or the power-up icons, bombs and keys.
    */
   private static void drawStatsPanel(Painter painter)
   {
      int panelTop = 220 - panelHeight;
      painter.setClip(0, panelTop, 176, 220 - panelTop);
      MenuScreen.drawLabel(painter, 38, panelTop, 153, GameLogic.getUnitType(0), 17);
      MenuScreen.drawLabel(painter, 18, panelTop + 9, 196, 0, 20);
      MenuScreen.drawText(18, panelTop + 19, new StringBuffer().append("").append(GameLogic.getUnitHealth(0)).toString());
      MenuScreen.drawLabel(painter, 64, panelTop + 9, 197, 0, 20);
      MenuScreen.drawText(64, panelTop + 19, new StringBuffer().append("").append(Level.getScore()).toString());
      if (Level.isTreasureLevel())
      {
         MenuScreen.drawLabel(painter, 108, panelTop + 9, 198, 0, 20);
         MenuScreen.drawText(108, panelTop + 19, new StringBuffer().append("").append(MathUtil.max((Level.getTimeLeft() + 39) / 40, 0)).toString());
      }
      else
      {
         for (int bit = 0; bit < 6; ++bit)
         {
            // Bits 0 to 5 of the power-up mask each show the HUD icon with the same index, placed
            // iconSize + 1 pixels apart.
            if ((GameLogic.getUnitPowerups(0) & 1 << bit) != 0)
            {
               drawHudIcon(painter, bit, 105 + bit * (iconSize + 1), panelTop + 2);
            }
         }

         drawBombRow(painter, 105, panelTop + 27, 60);
         drawKeyRow(painter, panelTop + 14);
      }

   }

   /**
    * Copies one column of the icon strip; callers use 0 to 5 for power-ups, 6 for keys and 7 for
    * bombs.
    */
   private static void drawHudIcon(Painter painter, int index, int x, int y)
   {
      hudIcons.drawRegion(painter, index * iconSize, 0, iconSize, hudIcons.getHeight(), x, y, 20);
   }

   /**
    * Draws one icon per bomb when they fit in maxWidth, else one icon followed by X and the count:
    * with 8-pixel icons and maxWidth 64, 8 bombs show as icons and 9 as an icon plus X9.
    */
   private static void drawBombRow(Painter painter, int x, int y, int maxWidth)
   {
      if (Level.getBombCount() * iconSize <= maxWidth)
      {
         for (int i = 0; i < Level.getBombCount(); ++i)
         {
            drawHudIcon(painter, 7, x + i * iconSize, y);
         }
      }
      else
      {
         drawHudIcon(painter, 7, x, y);
         MenuScreen.drawText(x + iconSize, y + 2, new StringBuffer().append("X").append(Level.getBombCount()).toString());
      }

   }

   /**
    * Works like the bomb row but for keys, at a fixed x of 105 with a 60-pixel limit; the icons
    * here are spaced iconSize + 1 apart while the limit check uses iconSize.
    */
   private static void drawKeyRow(Painter painter, int y)
   {
      if (Level.getKeyCount() * iconSize <= 60)
      {
         for (int i = 0; i < Level.getKeyCount(); ++i)
         {
            drawHudIcon(painter, 6, 105 + i * (iconSize + 1), y);
         }
      }
      else
      {
         drawHudIcon(painter, 6, 105, y);
         MenuScreen.drawText(105 + iconSize, y + 2, new StringBuffer().append("X").append(Level.getKeyCount()).toString());
      }

   }

   /**
    * Draws an outlined bar filled in proportion to value over the inner width: value 30 of 60 with
    * w 100 fills 30 * 98 / 60 = 49 pixels. max must be non-zero.
    */
   private static void drawBar(Painter painter, int value, int max, int x, int y, int w, int h)
   {
      painter.setColor(16777215);
      painter.drawRect(x, y, w - 1, h - 1);
      painter.setColor(16711680);
      painter.fillRect(x + 1, y + 1, value * (w - 2) / max, h - 2);
   }

   private static void clipToView(Painter painter)
   {
      painter.setClip(offsetX, offsetY, viewWidth, viewHeight);
   }

   /**
    * Draws an active projectile only in the pass whose foreground flag differs from its blast
    * flag, choosing the sprite slot and animation from its kind.
    */
   private static void drawProjectile(Painter painter, int[] projectile, boolean foreground)
   {
      if (GameLogic.isActive(projectile) && foreground != GameLogic.isBlast(projectile))
      {
         int kind;
         int spriteIndex = projectileSpriteIndex(kind = GameLogic.getShotKind(projectile));
         int frame = projectileAnim(kind);
         int frameIndex = GameLogic.getShotFrame(projectile);
         int extra;
         // In game, kind 4 uses variant 1 and kind 14 uses the stage's wallVariant; every other
         // case passes 0.
         if (Level.isInGame())
         {
            switch (kind)
            {
               case 4:
                  extra = 1;
                  break;
               case 14:
                  extra = wallVariant;
                  break;
               default:
                  extra = 0;
                  break;
            }
         }
         else
         {
            extra = 0;
         }

         switch (kind)
         {
            case 4:
            case 6:
            {
               // the frame follows how far the projectile has travelled from its owner to its target
               int dx1 = Level.deltaX(GameLogic.getShotTargetX(projectile), GameLogic.getShotX(projectile));
               int dy1 = Level.deltaY(GameLogic.getShotTargetY(projectile), GameLogic.getShotY(projectile));
               int dx2 = Level.deltaX(GameLogic.getShotTargetX(projectile), GameLogic.getEnemyX(GameLogic.getOwnerEnemy(projectile)));
               int dy2 = Level.deltaY(GameLogic.getShotTargetY(projectile), GameLogic.getEnemyY(GameLogic.getOwnerEnemy(projectile)));
               int spriteIdx2 = projectileSpriteIndex(spriteIndex);
               int frame2 = projectileAnim(spriteIndex);
               int offset = 0;
               // The frame is the travelled share of the owner-to-target distance along the larger
               // axis, times the animation length. An owner 40 from the target, a shot 10 from it
               // and a length of 8 give (40 - 10) * 8 / 40 = 6, clamped to 0..7. If the owner sits
               // on the target, offset stays 0.
               if (MathUtil.abs(dx2) > MathUtil.abs(dy2))
               {
                  offset = (dx2 - dx1) * projectileSprites[spriteIdx2].duration(frame2) / dx2;
               }
               else if (dy2 != 0)
               {
                  offset = (dy2 - dy1) * projectileSprites[spriteIdx2].duration(frame2) / dy2;
               }

               frameIndex = MathUtil.clamp(offset, 0, projectileSprites[spriteIdx2].duration(frame2) - 1);
               break;
            }
            default:
               break;
         }

         projectileSprites[spriteIndex].draw(painter, toScreenX(GameLogic.getShotX(projectile)), toScreenY(GameLogic.getShotY(projectile)), frame, frameIndex, GameLogic.getShotDirection(projectile), extra);
      }

   }

   /**
    * Goes through 12 shells, then 20 bullets, so in the same pass bullets appear over shells.
    */
   private static void drawProjectiles(Painter painter, boolean foreground)
   {
      for (int i = 0; i < 12; ++i)
      {
         drawProjectile(painter, GameLogic.getShell(i), foreground);
      }

      for (int i = 0; i < 20; ++i)
      {
         drawProjectile(painter, GameLogic.getBullet(i), foreground);
      }

   }

   /**
    * Type 8 is built from several parts: its base frame, the offset part animated by age, the back
    * and front body, 7 segments, then the head, with animation 6 laid over it while the head plays
    * animation 5. Other types are drawn only when the slot is filled and hittable, using the
    * enemy's palette.
    */
   private static void drawEnemy(Painter painter, int slot)
   {
      int enemyType;
      if ((enemyType = GameLogic.getEnemyType(slot)) == 8)
      {
         int screenX = toScreenX(GameLogic.getEnemyX(slot));
         int screenY = toScreenY(GameLogic.getEnemyY(slot));
         int facing = GameLogic.getEnemyDirection(slot);
         monsterSprites[8].draw(painter, screenX, screenY, 0, GameLogic.getEnemyFrame(slot), facing);
         monsterSprites[8].draw(painter, screenX + labelOffsetX, screenY + labelOffsetY, 1, GameLogic.getAgeTicks(), facing);
         monsterSprites[8].draw(painter, screenX, screenY, GameLogic.getBackBodyAnim(), GameLogic.getBodyFrame(), facing);
         monsterSprites[8].draw(painter, screenX, screenY, GameLogic.getFrontBodyAnim(), GameLogic.getBodyFrame(), facing);

         for (int segment = 0; segment < 7; ++segment)
         {
            monsterSprites[8].draw(painter, toScreenX(GameLogic.getSegmentX(segment)), toScreenY(GameLogic.getSegmentY(segment)), 2, GameLogic.getEnemyFrame(slot), facing);
         }

         monsterSprites[8].draw(painter, toScreenX(GameLogic.getHeadX()), toScreenY(GameLogic.getHeadY()), GameLogic.getHeadAnim(), GameLogic.getHeadFrame(), GameLogic.getHeadFacing());
         if (GameLogic.getHeadAnim() == 5)
         {
            monsterSprites[8].draw(painter, toScreenX(GameLogic.getHeadX()), toScreenY(GameLogic.getHeadY()), 6, GameLogic.getHeadFrame(), GameLogic.getHeadFacing());
         }
      }
      else if (enemyType != -1 && GameLogic.isHittable(slot))
      {
         int screenX = toScreenX(GameLogic.getEnemyX(slot));
         int screenY = toScreenY(GameLogic.getEnemyY(slot));
         monsterSprites[enemyType].draw(painter, screenX, screenY, GameLogic.getEnemyAnim(slot), GameLogic.getEnemyFrame(slot), GameLogic.getEnemyDirection(slot), GameLogic.getEnemyPalette(slot));
      }
   }

   public static int getMapFocusX()
   {
      return mapFocusX;
   }

   public static int getMapFocusY()
   {
      return mapFocusY;
   }

   public static int getHalfWidth()
   {
      return halfWidth;
   }

   public static int getHalfHeight()
   {
      return halfHeight;
   }

   public static int getFirstColumn()
   {
      return firstCol;
   }

   public static int getLastColumn()
   {
      return lastCol;
   }

   public static int getFirstRow()
   {
      return firstRow;
   }

   public static int getLastRow()
   {
      return lastRow;
   }

   public static int getColCount()
   {
      return colCount;
   }

   public static int getRowCount()
   {
      return rowCount;
   }

   /**
    * True for columns from firstCol to lastCol. When the map wraps and the range has crossed the
    * edge, it is instead any column from firstCol up or from lastCol down: firstCol 35 and lastCol
    * 9 accept 37 and 4 but not 20.
    */
   public static boolean isColInView(int col)
   {
      if (col >= firstCol && col <= lastCol || Level.isWrapX() && firstCol > lastCol && (col >= firstCol || col <= lastCol))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   public static boolean isRowInView(int row)
   {
      if (row >= firstRow && row <= lastRow || Level.isWrapY() && firstRow > lastRow && (row >= firstRow || row <= lastRow))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * A tile is in view only when both its column and its row are, each with the wrap rule above.
    */
   public static boolean isTileInView(int col, int row)
   {
      if (isColInView(col) && isRowInView(row))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * Recomputes the camera from unit positions; it needs step 20's map size and must run before
    * drawView and the column and row queries.
    */
   public static void updateView()
   {
      if (Level.isSquadMode())
      {
         // Squad mode centres on the average position of all units, plus the shake offset; it
         // needs at least one unit because it divides by the count. Units at x 128 and 256 average
         // 192 world units, and 192 * 12 >> 6 = 36 pixels.
         int sumX = 0;
         int sumY = 0;

         for (int unit = 0; unit < GameLogic.getUnitCount(); ++unit)
         {
            sumX += GameLogic.getUnitX(unit);
            sumY += GameLogic.getUnitY(unit);
         }

         focusX = (sumX / GameLogic.getUnitCount() * 12 >> 6) + shakeOffsetX;
         focusY = (sumY / GameLogic.getUnitCount() * 12 >> 6) + shakeOffsetY;  
         if (Level.isFinalStage())
         {
            // On the final stage the camera moves up by a third of the view height.
            focusY -= viewHeight / 3;
         }
      }
      else
      {
         // Other modes follow the first unit, without shake.
         focusX = GameLogic.getUnitX(0) * 12 >> 6;
         focusY = GameLogic.getUnitY(0) * 12 >> 6;
      }

      if (!Level.isWrapX())
      {
         // Without wrapping the focus keeps half a view from each edge, so the view never shows
         // past the map.
         focusX = MathUtil.clamp(focusX, viewWidth >> 1, mapPixelWidth - (viewWidth >> 1) - 1);
      }

      if (!Level.isWrapY())
      {
         focusY = MathUtil.clamp(focusY, viewHeight >> 1, mapPixelHeight - (viewHeight >> 1) - 1);
      }

      // The edges come from the focus first; wrapping or clamping follows.
      viewRight = (viewLeft = focusX - viewWidth / 2) + viewWidth;
      viewBottom = (viewTop = focusY - viewHeight / 2) + viewHeight;
      if (Level.isWrapX())
      {
         if (viewLeft < 0)
         {
            // A negative left edge moves to the far side: -52 on a 480-pixel map gives -52 % 480 +
            // 480 = 428, while a right edge of 112 stays, leaving viewLeft above viewRight.
            viewLeft = viewLeft % mapPixelWidth + mapPixelWidth;
         }

         if (viewRight >= mapPixelWidth)
         {
            viewRight %= mapPixelWidth;
         }
      }
      else
      {
         viewLeft = MathUtil.max(viewLeft, 0);
         viewRight = MathUtil.min(viewRight, mapPixelWidth - 1);
      }

      if (Level.isWrapY())
      {
         if (viewTop < 0)
         {
            viewTop = viewTop % mapPixelHeight + mapPixelHeight;
         }

         if (viewBottom >= mapPixelHeight)
         {
            viewBottom %= mapPixelHeight;
         }
      }
      else
      {
         viewTop = MathUtil.max(viewTop, 0);
         viewBottom = MathUtil.min(viewBottom, mapPixelHeight - 1);
      }

      // Back to world units: a focus of 36 pixels gives (36 << 6) / 12 = 192.
      mapFocusX = (focusX << 6) / 12;
      mapFocusY = (focusY << 6) / 12;
      firstCol = viewLeft / 12;
      lastCol = viewRight / 12;
      firstRow = viewTop / 12;
      lastRow = viewBottom / 12;
   }

   /**
    * Draws the background tile of one cell. Walls, rivers and breakable walls come from sheets,
    * code 255 is filled black, and any other cell returns early so the floor fill shows.
    */
   private static void drawCell(Painter painter, int x, int y, int col, int row)
   {
      int cellCode;
      int tileIndex = cellCode = Level.getCell(col, row);
      Sprite sprite = null;
      if (cellCode != 255)
      {
         // In game, solid cells use the wall sheet, with trap walls 57 places back in it except at
         // stage start; river cells take their tile from riverTiles by code minus 37 and the cell
         // data, 9 entries per code.
         if (Level.isInGame())
         {
            int cellData = Level.getCellData(col, row);
            if (Level.isSolid(cellCode))
            {
               sprite = wallSprites;
               if (!Level.isStageStart() && Level.isTrapWall(cellCode))
               {
                  tileIndex -= 57;
               }
            }
            else
            {
               if (!Level.isRiver(cellCode))
               {
                  return;
               }

               sprite = riverSprites;
               tileIndex -= 37;
               tileIndex = riverTiles[tileIndex * 9 + cellData] & 255;
            }
         }
         else
         {
            // Outside the in-game mode only solid cells are drawn; breakable walls index the dwall
            // sheets from code 78, and the hit count picks the sheet.
            if (!Level.isSolid(cellCode))
            {
               return;
            }

            if (Level.isBreakableWall(cellCode))
            {
               if (Level.getWallHits(col, row) == 2)
               {
                  sprite = dwallSprites;
               }
               else
               {
                  sprite = dwallAltSprites;
               }

               tileIndex -= 78;
            }
            else
            {
               sprite = wallSprites;
               if (Level.isTrapWall(cellCode))
               {
                  tileIndex -= 57;
               }
            }
         }
      }

      // sprite is still null only for code 255, since every other path sets it or returns.
      if (sprite == null)
      {
         painter.setColor(0);
         painter.fillRect(x, y, 12, 12);
      }
      else
      {
         // A tileIndex of 255, which riverTiles can hold, draws nothing.
         if (tileIndex != 255)
         {
            sprite.drawRegion(painter, tileSheetX(tileIndex, 12, sprite), tileSheetY(tileIndex, 12, sprite), 12, 12, x, y, 20);
         }

      }
   }

   /**
    * Draws what stands on a cell over the tiles: fixtures, pickups, generators, doors and force
    * fields. Each branch maps the cell code to an animation or sheet index and, except doors,
    * draws centred at x + 6, y + 6. Code 0 draws nothing.
    */
   private static void drawObject(Painter painter, int x, int y, int col, int row)
   {
      int code;
      int spriteIndex;
      int frameA;
      int frameB;
      int drawFlags;
      if ((code = Level.getCellCode(col, row)) != 0)
      {
         if (Level.isObjectTile(code))
         {
            // Codes map to animation indexes through two switches; a code that neither matches
            // leaves -1 and is not drawn. frameA and frameB default to the tick count, so fixtures
            // animate.
            spriteIndex = -1;
            int overlayIndex = -1;
            frameA = tickCount;
            frameB = tickCount;
            drawFlags = 6;
            // The palette variant applies only at stage start.
            int paletteShift = Level.isStageStart() ? wallVariant : 0;
            switch (code)
            {
               case 56:
                  spriteIndex = 0;
                  break;
               case 57:
                  spriteIndex = 1;
                  break;
               case 58:
                  spriteIndex = 2;
                  break;
               case 59:
                  spriteIndex = 4;
                  break;
               case 60:
                  spriteIndex = 3;
                  break;
               default:
                  break;
            }

            switch (code)
            {
               case 64:
               case 65:
               case 66:
               case 67:
                  // Codes 64 to 67 take their look from the cell subtype with a still frame. When
                  // the subtype equals the code's offset from 64 and the cell is closed, frame 1
                  // of the same animation is drawn on top.
                  spriteIndex = Level.getCellSubtype(col, row);
                  frameA = 0;
                  drawFlags = 0;
                  if (code - 64 == Level.getCellSubtype(col, row) && Level.isClosed(col, row))
                  {
                     overlayIndex = spriteIndex;
                     frameB = 1;
                  }
                  break;
               case 69:
                  spriteIndex = 4;
                  break;
               case 73:
                  spriteIndex = 4;
                  // Codes 73 and 75 to 78 show frame 1 when the cell is lit or the switch is
                  // pressed, else frame 0.
                  frameA = Level.isCellLit(col, row) ? 1 : 0;
                  break;
               case 75:
                  spriteIndex = 0;
                  frameA = Level.isSwitchPressed(col, row) ? 1 : 0;
                  break;
               case 76:
                  spriteIndex = 1;
                  frameA = Level.isSwitchPressed(col, row) ? 1 : 0;
                  break;
               case 77:
                  spriteIndex = 2;
                  frameA = Level.isSwitchPressed(col, row) ? 1 : 0;
                  break;
               case 78:
                  spriteIndex = 3;
                  frameA = Level.isSwitchPressed(col, row) ? 1 : 0;
                  break;
               case 79:
                  spriteIndex = 5;
                  break;
               case 81:
               case 93:
                  spriteIndex = 6;
                  break;
               case 83:
                  spriteIndex = 7;
                  break;
               case 84:
                  spriteIndex = 8;
                  break;
               case 85:
                  spriteIndex = 9;
                  break;
               case 86:
                  spriteIndex = 10;
                  break;
               case 87:
                  spriteIndex = 11;
                  break;
               case 88:
                  spriteIndex = 12;
                  break;
               case 89:
                  spriteIndex = 13;
                  break;
               case 90:
                  spriteIndex = 14;
                  break;
               default:
                  break;
            }

            if (spriteIndex != -1)
            {
               objectSprites.draw(painter, x + 6, y + 6, spriteIndex, frameA, drawFlags, paletteShift);
               if (overlayIndex != -1)
               {
                  objectSprites.draw(painter, x + 6, y + 6, overlayIndex, frameB, drawFlags, paletteShift);
               }
            }
         }
         else if (Level.isPickup(code))
         {
            // The pickup index is code minus 94, replaced for code 111 and for codes 123 to 132 in
            // the switches below; for example code 96 uses 2, and code 130 also uses 2.
            spriteIndex = code - 94;
            switch (code)
            {
               case 111:
                  spriteIndex = 5;
                  break;
               default:
                  break;
            }

            switch (code)
            {
               case 123:
               case 130:
                  spriteIndex = 2;
                  break;
               case 124:
                  spriteIndex = 3;
                  break;
               case 125:
               case 131:
                  spriteIndex = 1;
                  break;
               case 126:
               case 132:
                  spriteIndex = 0;
                  break;
               default:
                  break;
            }

            pickupSprites.draw(painter, x + 6, y + 6, spriteIndex, tickCount);
         }
         else if (Level.isGenerator(code))
         {
            // The generator frame is its level for code 1 and its level plus 3 for other generator
            // codes, so both kinds share one animation.
            int pickedTile = Level.getGeneratorLevel(col, row);
            int generatorFrame;
            if (code == 1)
            {
               generatorFrame = pickedTile;
            }
            else
            {
               generatorFrame = pickedTile + 3;
            }

            generatorSprites.draw(painter, x + 6, y + 6, generatorFrame, tickCount);
         }
         else if (Level.isDoor(code))
         {
            // Door tiles are larger than cells, so they move up and left by half the difference: 3
            // pixels for size 18, 6 for size 24.
            int inset = (doorSize - 12) / 2;
            Sprite doorSprite = doorSprites;
            int frameIndex;
            if (Level.isInGame())
            {
               // In game the frame is code minus 43, and a free cell uses the open-door sheet;
               // otherwise the frame is code minus 25.
               frameIndex = code - 43;
               if (Level.isCellFree(col, row))
               {
                  doorSprite = openDoorSprites;
               }
            }
            else
            {
               frameIndex = code - 25;
            }

            doorSprite.drawRegion(painter, tileSheetX(frameIndex, doorSize, doorSprite), tileSheetY(frameIndex, doorSize, doorSprite), doorSize, doorSize, x - inset, y - inset, 20);
         }
         else if (Level.isForceField(code))
         {
            // Force field codes 7 to 24 each map to one of 18 animations, all cycling through 6
            // frames from the tick count.
            spriteIndex = 0;
            switch (code)
            {
               case 7:
                  spriteIndex = 3;
                  break;
               case 8:
                  spriteIndex = 2;
                  break;
               case 9:
                  spriteIndex = 0;
                  break;
               case 10:
                  spriteIndex = 1;
                  break;
               case 11:
                  spriteIndex = 4;
                  break;
               case 12:
                  spriteIndex = 5;
                  break;
               case 13:
                  spriteIndex = 9;
                  break;
               case 14:
                  spriteIndex = 8;
                  break;
               case 15:
                  spriteIndex = 6;
                  break;
               case 16:
                  spriteIndex = 7;
                  break;
               case 17:
                  spriteIndex = 10;
                  break;
               case 18:
                  spriteIndex = 11;
                  break;
               case 19:
                  spriteIndex = 15;
                  break;
               case 20:
                  spriteIndex = 14;
                  break;
               case 21:
                  spriteIndex = 12;
                  break;
               case 22:
                  spriteIndex = 13;
                  break;
               case 23:
                  spriteIndex = 16;
                  break;
               case 24:
                  spriteIndex = 17;
                  break;
               default:
                  break;
            }

            forceFieldSprites.draw(painter, x + 6, y + 6, spriteIndex, tickCount % 6);
         }
      }

   }

   /**
    * Finds tile i in a sheet laid out row by row in squares of size pixels: with a 48-pixel-wide
    * sheet and size 12, index 5 sits at x = 60 % 48 = 12.
    */
   private static int tileSheetX(int i, int size, Sprite sprite)
   {
      return size * i % sprite.getWidth();
   }

   /**
    * The row is how many full sheet widths the index spans: 60 / 48 = 1, giving y 12.
    */
   private static int tileSheetY(int i, int size, Sprite sprite)
   {
      return size * (size * i / sprite.getWidth());
   }

   /**
    * Converts a world x (64 per tile) to screen x: 128 becomes 24 map pixels, then it is shifted
    * by the view. When the view wraps and the point lies past the edge, the map width is added so
    * it lands to the right. With viewLeft 428, viewRight 112 and a 480-pixel map, a point at 24
    * gives offsetX + 76.
    */
   private static int toScreenX(int tile)
   {
      int scaled = tile * 12 >> 6;
      if (Level.isWrapX() && viewLeft > viewRight && scaled < viewRight)
      {
         return scaled + mapPixelWidth + offsetX - viewLeft;
      }
      else
      {
         return scaled + offsetX - viewLeft;
      }
   }

   /**
    * Same conversion for y, wrapping by the map height.
    */
   private static int toScreenY(int tile)
   {
      int scaled = tile * 12 >> 6;
      if (Level.isWrapY() && viewTop > viewBottom && scaled < viewBottom)
      {
         return scaled + mapPixelHeight + offsetY - viewTop;
      }
      else
      {
         return scaled + offsetY - viewTop;
      }
   }

   /**
    * True on the frame the hero's current animation marks as its hit tick.
    */
   public static boolean isHeroHitFrame(int slot)
   {
      if (GameLogic.getUnitFrame(slot) == heroSprites[GameLogic.getUnitType(slot)].hitTick(GameLogic.getUnitAnim(slot)))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * True once the hero's frame count reaches the animation's duration.
    */
   public static boolean isHeroAnimDone(int slot)
   {
      if (GameLogic.getUnitFrame(slot) >= heroSprites[GameLogic.getUnitType(slot)].duration(GameLogic.getUnitAnim(slot)))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * An empty slot, type -1, is never on a hit frame.
    */
   public static boolean isMonsterHitFrame(int slot)
   {
      if (GameLogic.getEnemyType(slot) != -1)
      {
         if (GameLogic.getEnemyFrame(slot) == monsterSprites[GameLogic.getEnemyType(slot)].hitTick(GameLogic.getEnemyAnim(slot)))
         {
            return true;
         }
         else
         {
            return false;
         }
      }
      else
      {
         return false;
      }
   }

   /**
    * An empty slot counts as finished, whereas isMonsterHitFrame reports false for it.
    */
   public static boolean isMonsterAnimDone(int slot)
   {
      if (GameLogic.getEnemyType(slot) != -1)
      {
         if (GameLogic.getEnemyFrame(slot) >= monsterSprites[GameLogic.getEnemyType(slot)].duration(GameLogic.getEnemyAnim(slot)))
         {
            return true;
         }
         else
         {
            return false;
         }
      }
      else
      {
         return true;
      }
   }

   /**
    * Head queries use the type 8 monster's sheet with the head's own animation and frame.
    */
   public static boolean isHeadHitFrame()
   {
      if (GameLogic.getHeadFrame() == monsterSprites[8].hitTick(GameLogic.getHeadAnim()))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   public static boolean isHeadAnimDone()
   {
      if (GameLogic.getHeadFrame() >= monsterSprites[8].duration(GameLogic.getHeadAnim()))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * Both body queries use the back body animation for the hit tick and the duration.
    */
   public static boolean isBodyHitFrame()
   {
      if (GameLogic.getBodyFrame() == monsterSprites[8].hitTick(GameLogic.getBackBodyAnim()))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   public static boolean isBodyAnimDone()
   {
      if (GameLogic.getBodyFrame() >= monsterSprites[8].duration(GameLogic.getBackBodyAnim()))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * Kind -1 means no projectile and is never on a hit frame.
    */
   public static boolean isProjectileHitFrame(int kind, int frame)
   {
      if (kind != -1)
      {
         if (frame == projectileSprites[projectileSpriteIndex(kind)].hitTick(projectileAnim(kind)))
         {
            return true;
         }
         else
         {
            return false;
         }
      }
      else
      {
         return false;
      }
   }

   /**
    * There is no -1 check here, so callers must pass a real kind.
    */
   public static boolean isProjectileAnimDone(int kind, int frame)
   {
      if (frame >= projectileSprites[projectileSpriteIndex(kind)].duration(projectileAnim(kind)))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * Maps a projectile kind to its slot in projectileSprites. Unlisted kinds use their own number;
    * 7 uses 6, 8 to 10 share 5, 11 uses 7, 12 and 13 share 3, and 14 uses 8.
    */
   private static int projectileSpriteIndex(int kind)
   {
      switch (kind)
      {
         case 7:
            return 6;
         case 8:
         case 9:
         case 10:
            return 5;
         case 11:
            return 7;
         case 12:
         case 13:
            return 3;
         case 14:
            return 8;
         default:
            return kind;
      }
   }

   /**
    * Chooses the animation within that slot: kinds 8, 9 and 10 pick animations 0, 1 and 2 of
    * shared slot 5, kind 7 uses 1, and the rest use 0.
    */
   private static int projectileAnim(int kind)
   {
      switch (kind)
      {
         case 7:
            return 1;
         case 8:
            return 0;
         case 9:
            return 1;
         case 10:
            return 2;
         default:
            return 0;
      }
   }

   /**
    * Runs one loading step chosen by mode, so loading can be spread over calls. Step 18 sets the
    * panel and view size used by 20; 20 picks wallVariant and the map size used later; 25
    * allocates the monster array that 25 to 28 fill; 29 allocates the arrays that 29 and 30 fill;
    * 31 fits the view to the map.
    */
   public static void loadLevelAssets(int mode)
   {
      try
      {
         switch (mode)
         {
            case 18:
               panelHeight = 40;
               pauseIcon = Sprite.load("/pause.png");
               // The icon strip holds 8 icons of equal width.
               iconSize = (hudIcons = Sprite.load("/hud_icons.png")).getWidth() / 8;
               // View width 164 and height 220 - 40 - 12 = 168 leave room for the panel.
               setViewSize(164, 220 - panelHeight - 12);
               return;
            case 20:
               if (Level.isInGame())
               {
                  if (Level.isSquadMode())
                  {
                     // Squad mode maps stages 1, 2 and 3 to variants 2, 3 and 4, and stage 4 or
                     // higher to 0; stage 0 keeps 0. Arena uses 0, and other in-game modes keep
                     // the previous value.
                     if ((wallVariant = Level.getStage()) == 1)
                     {
                        ++wallVariant;
                     }
                     else if (wallVariant == 2)
                     {
                        ++wallVariant;
                     }
                     else if (wallVariant == 3)
                     {
                        ++wallVariant;
                     }
                     else if (wallVariant >= 4)
                     {
                        wallVariant = 0;
                     }
                  }
                  else if (Level.isArenaMode())
                  {
                     wallVariant = 0;
                  }

                  doorSprites = Sprite.load("/qdoors.png");
                  generatorSprites = Animation.load("qgenerators");
                  openDoorSprites = Sprite.load("/qdoorsopen.png");
                  // Stage start uses one palette-shifted wall sheet and the C colour table; other
                  // stages load per-variant walls, river sheet and river lookup with the D table.
                  if (Level.isStageStart())
                  {
                     wallSprites = Sprite.loadPaletteVariant("/qcwalls.png", wallVariant);
                     floorColour = floorColoursC[wallVariant];
                     objectSprites = Animation.load("qobjectsc", wallVariant);
                  }
                  else
                  {
                     wallSprites = Sprite.load(new StringBuffer().append("/qwalls").append(wallVariant).append(".png").toString());
                     floorColour = floorColoursD[wallVariant];
                     riverSprites = Sprite.load(new StringBuffer().append("/qriver").append(wallVariant).append(".png").toString());
                     riverTiles = ByteReader.readResource(new StringBuffer().append("/qriver").append(wallVariant).append(".bin").toString());
                     objectSprites = Animation.load("qobjectsd");
                  }

                  forceFieldSprites = Animation.load("qforcefield");
                  pickupSprites = Animation.load("qpickups");
               }
               else
               {
                  // Outside the in-game mode the wall sheet and the breakable walls take their
                  // palettes from the map type and variants.
                  wallSprites = Sprite.loadPaletteVariant(new StringBuffer().append("/walls").append(Level.getMapType()).append(".png").toString(), Level.getMapVariant());
                  floorColour = floorColours[Level.getMapTheme()][Level.getMapVariantB()];
                  byte paletteId = wallPaletteIds[Level.getMapType()][Level.getMapVariant()];
                  dwallSprites = Sprite.loadPaletteVariant("/dwall.png", paletteId);
                  dwallAltSprites = Sprite.loadPaletteVariant("/dwall.png", paletteId + 1);
                  doorSprites = Sprite.load("/doors.png");
                  pickupSprites = Animation.load("pickups");
                  generatorSprites = Animation.load("generators");
                  objectSprites = Animation.load("levelfixtures");
               }

               doorSize = Level.isInGame() ? 18 : 24;
               // Half the view in world units plus one tile: viewWidth 164 gives 10496 / 12 / 2 +
               // 64 = 437 + 64 = 501.
               halfWidth = (viewWidth << 6) / 12 / 2 + 64;
               halfHeight = (viewHeight << 6) / 12 / 2 + 64;
               colCount = viewWidth / 12 + 2;
               rowCount = viewHeight / 12 + 2;
               // The map size is read by updateView, toScreenX, toScreenY and step 31.
               mapPixelWidth = Level.getWidth() * 12;
               mapPixelHeight = Level.getHeight() * 12;
               return;
            case 22:
               return;
            case 23:
               return;
            case 25:
               // Allocated only here; steps 26 to 28 fill this array, so step 25 must come first.
               monsterSprites = new Animation[9];
               break;
            case 26:
            case 27:
            case 28:
               break;
            case 29:
               // Allocated only here, so step 30 relies on step 29 having run.
               heroSprites = new Animation[4];
               projectileSprites = new Animation[9];
               // falls through: step 29 also loads its part of the sprites below
            case 30:
               // In game every hero loads. Step 29 takes the heroes, ground attack, rock, arrow,
               // sword and axe; step 30 takes the ground attack again plus fireball, hit, bomb and
               // explosion.
               if (Level.isInGame())
               {
                  if (mode == 29)
                  {
                     heroSprites[0] = Animation.load("qelf");
                     heroSprites[1] = Animation.load("qvalkyrie");
                  }

                  if (mode == 29)
                  {
                     heroSprites[2] = Animation.load("qwarrior");
                     heroSprites[3] = Animation.load("qwizard");
                  }

                  projectileSprites[8] = Animation.load("qgroundattack", wallVariant);
                  if (mode == 29)
                  {
                     projectileSprites[4] = Animation.load("rock", 1);
                     projectileSprites[0] = Animation.load("arrow");
                     projectileSprites[1] = Animation.load("sword");
                     projectileSprites[2] = Animation.load("qaxe");
                  }

                  if (mode == 30)
                  {
                     projectileSprites[3] = Animation.load("fireball");
                     projectileSprites[5] = Animation.load("projectilehit");
                     projectileSprites[6] = Animation.load("qbomb");
                     projectileSprites[7] = Animation.load("qexplosion");
                  }

                  return;
               }

               // Outside the in-game mode step 29 loads only the first unit's hero and its weapon,
               // and the wizard loads no weapon; fireball, rock and hit load in step 30.
               if (mode == 29)
               {
                  switch (GameLogic.getUnitType(0))
                  {
                     case 0:
                        heroSprites[0] = Animation.load("elf");
                        projectileSprites[0] = Animation.load("arrow");
                        break;
                     case 1:
                        heroSprites[1] = Animation.load("valkyrie");
                        projectileSprites[1] = Animation.load("sword");
                        break;
                     case 2:
                        heroSprites[2] = Animation.load("warrior");
                        projectileSprites[2] = Animation.load("axe");
                        break;
                     case 3:
                        heroSprites[3] = Animation.load("wizard");
                        break;
                     default:
                        break;
                  }
               }

               if (mode == 30)
               {
                  projectileSprites[3] = Animation.load("fireball");
                  projectileSprites[4] = Animation.load("rock");
                  projectileSprites[5] = Animation.load("projectilehit");
               }

               return;
            case 31:
               redrawBackground = true;
               // Shrinks the view when the map is smaller, recentring it: a 10-tile map is 120
               // pixels wide, so the view becomes 120 wide with offsetX (176 - 120) >> 1 = 28. The
               // background flag gets the border around it cleared.
               setViewSize(MathUtil.min(mapPixelWidth, viewWidth), MathUtil.min(mapPixelHeight, viewHeight));
               return;
            default:
               return;
         }

         // steps 25 to 28 load the monster sprites
         if (Level.isArcadeMode())
         {
            if (mode == 25)
            {
               monsterSprites[4] = Animation.load("wizard", 0);
               monsterSprites[0] = Animation.load("ghost");
            }

            if (mode == 26)
            {
               monsterSprites[1] = Animation.load("grunt");
               monsterSprites[2] = Animation.load("lobber");
            }

            if (mode == 27)
            {
               monsterSprites[3] = Animation.load("demon");
               monsterSprites[5] = Animation.load("death");
            }

            if (mode == 28)
            {
               monsterSprites[6] = Animation.load("thief");
            }
         }
         else
         {
            if (mode == 25 && Level.isStageEnd())
            {
               if (Level.isFinalStage())
               {
                  monsterSprites[8] = Animation.load("qdragon");
               }
               else
               {
                  monsterSprites[7] = Animation.load("qdk", Level.getStage());
               }
            }

            if (mode == 26)
            {
               monsterSprites[0] = Animation.load("qghost");
            }

            if (mode == 27)
            {
               monsterSprites[1] = Animation.load("qgrunt");
            }

            if (!Level.isStageEnd())
            {
               if (mode == 27)
               {
                  monsterSprites[4] = Animation.load("qwizard", 0);
               }

               if (mode == 28)
               {
                  monsterSprites[3] = Animation.load("qdemon");
                  monsterSprites[2] = Animation.load("qlobber");
               }
            }
         }
      }
      catch (Exception ex)
      {
         // Any failure, errors included, leaves the step incomplete and asks for a retry through
         // GameEngine.retryLoading.
         GameEngine.retryLoading = 1;
      }
      catch (Throwable err)
      {
         GameEngine.retryLoading = 1;
      }

   }

   /**
    * Centres a view of the given size horizontally in 176 pixels and vertically in the space above
    * the panel: 164 by 168 with a 40-pixel panel gives offsets 6 and 6.
    */
   private static void setViewSize(int width, int height)
   {
      viewWidth = width;
      viewHeight = height;
      offsetX = 176 - viewWidth >> 1;
      offsetY = 220 - panelHeight - viewHeight >> 1;
   }

   /**
    * Releases the loaded animations and drops the sprite references; the loading steps must run
    * again before the next drawView.
    */
   public static void releaseSprites()
   {
      doorSprites = null;
      pickupSprites = null;
      generatorSprites = null;
      releaseArray(heroSprites);
      heroSprites = null;
      releaseArray(monsterSprites);
      monsterSprites = null;
      releaseArray(projectileSprites);
      projectileSprites = null;
      pauseIcon = null;
      hudIcons = null;
      forceFieldSprites = null;
      openDoorSprites = null;
      wallSprites = null;
      dwallSprites = null;
      dwallAltSprites = null;
      objectSprites = null;
      if (monsterSprites != null)
      {
         if (monsterSprites[7] != null)
         {
            monsterSprites[7].release();
            monsterSprites[7] = null;
         }

         if (monsterSprites[8] != null)
         {
            monsterSprites[8].release();
            monsterSprites[8] = null;
         }
      }

      if (projectileSprites != null && projectileSprites[8] != null)
      {
         projectileSprites[8].release();
         projectileSprites[8] = null;
      }

      riverSprites = null;
      riverTiles = null;
   }

   /**
    * Calls release on each non-null entry and clears every slot; a null array is skipped.
    */
   private static void releaseArray(Animation[] anims)
   {
      for (int i = 0; anims != null && i < anims.length; ++i)
      {
         if (anims[i] != null)
         {
            anims[i].release();
         }

         anims[i] = null;
      }

   }

   /**
    * Fixed offset of the type 8 monster's animation 1 part: 45 pixels left of and 20 pixels above
    * its position.
    */
   static 
   {
      labelOffsetX = -45;
      labelOffsetY = -20;
   }
}
