/*
 * Places a player piece of one of six footprints on rightGrid, claiming its cells and marking the
 * free ring around them, then counts down hits until the last one reveals the ring and ends the
 * enemy's hunt. The constructor reads BattleCanvas images and rightGrid cells, so both must exist
 * before a Building is created. tick counts one hit per call.
 */
import javax.microedition.lcdui.Image;

/**
 * Player's piece on rightGrid, built the same way as Troop.
 */
public final class Building {
	Image image;
	Image altImage;

	int x;
	int y;
	int width;
	int height;

	/**
	 * Hits still needed to destroy the piece; it starts at width*height (2 for type 2, 4 for type
	 * 6) and tick lowers it to 0.
	 */
	public int cellCount;

	int offsetX;
	int offsetY;

	public Building(short type, int x, int y) {
		this.x = x;
		this.y = y;
		// Types 2 and 4 are horizontal (width 2 or 3), 3 and 5 are their vertical forms, and 6 is
		// 2 by 2; any other type leaves width and height 0, so no cells are claimed and cellCount
		// is 0.
		switch (type) {
			case 1:
				image = BattleCanvas.ptank51;
				altImage = BattleCanvas.tank51;
				height = 1;
				width = 1;
				offsetX = 7;
				offsetY = 3;
				break;

			case 2:
				image = BattleCanvas.ptank52h;
				altImage = BattleCanvas.tank52h;
				width = 2;
				height = 1;
				offsetX = 0;
				offsetY = 13;
				break;

			case 3:
				image = BattleCanvas.ptank52v;
				altImage = BattleCanvas.tank52v;
				width = 1;
				height = 2;
				offsetX = 5;
				offsetY = 1;
				break;

			case 4:
				image = BattleCanvas.ptank53h;
				altImage = BattleCanvas.tank53h;
				width = 3;
				height = 1;
				offsetX = 0;
				offsetY = 12;
				break;

			case 5:
				image = BattleCanvas.ptank53v;
				altImage = BattleCanvas.tank53v;
				width = 1;
				height = 3;
				offsetX = 2;
				offsetY = 1;
				break;

			case 6:
				image = BattleCanvas.ptank54;
				altImage = BattleCanvas.tank54;
				height = 2;
				width = 2;
				offsetX = 2;
				offsetY = 1;
				break;
		}
		cellCount = width * height;

		// There is no bounds check here, so callers must keep x+width and y+height inside the
		// grid.
		for (int i = this.x; i < this.x + width; i++) {
			for (int j = this.y; j < this.y + height; j++) {
				BattleCanvas.rightGrid[i][j].active = true;
				BattleCanvas.rightGrid[i][j].ready = false;
			}
		}

		// mark the free cells bordering the building
		for (int i = this.x - 1; i <= this.x + width; i++) {
			for (int j = this.y - 1; j <= this.y + height; j++) {
				// For a type 1 piece at (0,0) the ring spans -1 to 1 on both axes; this check
				// drops the out-of-grid cells, and the active test then skips (0,0), leaving three
				// marked cells.
				if (i <= BattleCanvas.gridWidth - 1 && i >= 0 && j <= BattleCanvas.gridHeight - 1 && j >= 0) {
					if (!BattleCanvas.rightGrid[i][j].active) {
						BattleCanvas.rightGrid[i][j].marked = true;
						BattleCanvas.rightGrid[i][j].ready = false;
					}
				}
			}
		}
	}

	/**
	 * Same countdown as Troop.tick, but the final hit also ends the enemy's hunt.
	 */
	public final void tick() {
		// Once the count is 0 neither branch runs, so extra calls do nothing and buildingCount
		// drops only once per piece.
		if (cellCount > 1) {
			cellCount--;
			return;
		} else if (cellCount == 1) {
			cellCount--;

			// Clears the enemy's hunt so its next shot does not probe around the wreck.
			BattleCanvas.hunting = false;
			BattleCanvas.huntPhase = 0;

			// Effect.drawIcon draws hit non-active cells, so the ring shows as struck; active
			// cells in the area get animated, which switches Effect.drawBlast from fire to the
			// explosion frames.
			for (int i = x - 1; i <= x + width; i++) {
				for (int j = y - 1; j <= y + height; j++) {
					if (i <= BattleCanvas.gridWidth - 1 && i >= 0 && j <= BattleCanvas.gridHeight - 1 && j >= 0) {
						if (BattleCanvas.rightGrid[i][j].marked) {
							BattleCanvas.rightGrid[i][j].hit = true;
						}
						if (BattleCanvas.rightGrid[i][j].active) {
							BattleCanvas.rightGrid[i][j].animated = true;
						}
					}
				}
			}

			BattleCanvas.buildingCount--;
		}
	}
}
