/*
 * Holds one grid cell's state and draws its visual layers: the struck ground with an optional
 * crater, fire or an explosion on a struck piece cell, and a brush flash. Troop, Building and
 * other code set the flags: active for a piece cell, marked for a cell bordering one, hit for a
 * struck cell, animated for a destroyed piece's cell, playing for a running flash. Each draw
 * method takes grid coordinates and maps them to screen pixels using 16-pixel cells plus the
 * BattleCanvas offset, scroll and shake.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effect {
	private byte kind;

	private Image icon;
	private byte offsetX;
	private byte offsetY;

	private byte frame = 0;
	private byte animFrame = 0;

	boolean hit;
	boolean hasIcon;
	boolean active;
	boolean ready;

	boolean playing;
	boolean animated;
	boolean marked;

	public Effect() {
		hit = false;
		hasIcon = false;
		animated = false;
		playing = false;
		active = false;
		marked = false;
		ready = true;

		// nextPositiveInt is non-negative, so kind is 0 to 7; only 0 to 2 pick a crater image, so
		// about three cells in eight get one.
		kind = (byte) (GameUtil.nextPositiveInt() % 8);

		switch (kind) {
			case 0:
				offsetX = -3;
				offsetY = 2;
				icon = BattleCanvas.craterImages[kind];
				break;

			case 1:
				offsetX = -1;
				offsetY = 3;
				icon = BattleCanvas.craterImages[kind];
				break;

			case 2:
				offsetX = -2;
				offsetY = 4;
				icon = BattleCanvas.craterImages[kind];
				break;

			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				icon = null;
				break;
		}
	}

	public final void drawIcon(Graphics g, int cellX, int cellY) {
		// Cells whose screen x is not between -20 and 240 are skipped; with leftX 10 and scrollX
		// 0, cell 3 sits at 58 and is drawn.
		if (((cellX << 4) + BattleCanvas.leftX - BattleCanvas.scrollX > -20)
				&& (cellX << 4) + BattleCanvas.leftX - BattleCanvas.scrollX < 240) {
			if (hit && !active) {
				if (BattleCanvas.showGrid) {
					g.drawImage(
							BattleCanvas.hitGround,
							(cellX << 4) + BattleCanvas.leftX - BattleCanvas.scrollX,
							(cellY << 4) + BattleCanvas.leftY + BattleCanvas.shakeY, 0);
				}
				// Kinds 3 to 7 have a null icon, so they show only the struck ground even when
				// hasIcon is set.
				if (hasIcon && null != icon) {
					g.drawImage(
							icon,
							(cellX << 4) + BattleCanvas.leftX - BattleCanvas.scrollX + offsetX,
							(cellY << 4) + BattleCanvas.leftY + BattleCanvas.shakeY + offsetY, 0);
				}
			}
		}
	}

	public final void drawBlast(Graphics g, int cellX, int cellY) {
		if (((cellX << 4) + BattleCanvas.leftX - BattleCanvas.scrollX > -20)
				&& (cellX << 4) + BattleCanvas.leftX - BattleCanvas.scrollX < 240) {
			if (hit && active) {
				if (!animated) {
					// The clip shows one 16 by 16 tile; the sheet is shifted up by frameCycle times
					// 16, so each frameCycle value picks a row.
					g.setClip((cellX << 4) + BattleCanvas.leftX - BattleCanvas.scrollX,
							(cellY << 4) + BattleCanvas.leftY + BattleCanvas.shakeY, 16, 16);

					g.drawImage(
							BattleCanvas.fireImage,
							(cellX << 4) + BattleCanvas.leftX - BattleCanvas.scrollX,
							(cellY << 4) + BattleCanvas.leftY + BattleCanvas.shakeY
									- (GameUtil.frameCycle << 4), 0);
				} else if (animFrame < 7) {
					// Once animated, a 44 by 48 clip steps down bombImage by one 48-pixel row per
					// call for animFrame 0 to 6; after seven frames nothing more is drawn for this
					// cell.
					g.setClip((cellX << 4) + BattleCanvas.leftX - BattleCanvas.scrollX - 20,
							(cellY << 4) + BattleCanvas.leftY + BattleCanvas.shakeY - 32, 44, 48);
					g.drawImage(
							BattleCanvas.bombImage,
							(cellX << 4) + BattleCanvas.leftX - BattleCanvas.scrollX - 20,
							(cellY << 4) + BattleCanvas.leftY + BattleCanvas.shakeY - 32
									- (animFrame * 48), 0);
					animFrame++;
				}
				// Resets the clip to the full 240 by 320 screen so later drawing is not cut to
				// this cell.
				g.setClip(0, 0, 240, 320);
			}
		}
	}

	public final void drawFlash(Graphics g, int cellX, int cellY) {
		if (playing) {
			// Draws six 24 by 23 frames of brushImage, one per call; the seventh call clears
			// playing and draws nothing.
			if (frame < 6) {
				g.setClip((cellX << 4) + BattleCanvas.leftX - BattleCanvas.scrollX - 4,
						(cellY << 4) + BattleCanvas.leftY + BattleCanvas.shakeY - 10, 24, 23);
				g.drawImage(BattleCanvas.brushImage, (cellX << 4) + BattleCanvas.leftX - BattleCanvas.scrollX - 4,
						(cellY << 4) + BattleCanvas.leftY + BattleCanvas.shakeY - 10 - (frame * 23), 0);
				frame++;
			} else {
				playing = false;
			}
			g.setClip(0, 0, 240, 320);
		}
	}
}
