import javax.microedition.lcdui.Image;

/**
 * Enemy troop on leftGrid; its footprint marks cells and cellCount counts remaining hits.
 */
public final class Troop {
	public int cellCount;
	Image image;
	int x;
	int y;
	int width;
	int height;
	int offsetX;
	int offsetY;

	public Troop(short type, int x, int y) {
		this.x = x;
		this.y = y;
		switch (type) {
			case 1:
				image = BattleCanvas.ptank41;
				width = 1;
				height = 1;
				offsetX = 5;
				offsetY = 3;
				break;

			case 2:
				image = BattleCanvas.ptank42h;
				width = 2;
				height = 1;
				offsetX = 3;
				offsetY = 13;
				break;

			case 3:
				image = BattleCanvas.ptank42v;
				width = 1;
				height = 2;
				offsetX = 3;
				offsetY = 1;
				break;

			case 4:
				image = BattleCanvas.ptank43h;
				width = 3;
				height = 1;
				offsetX = 3;
				offsetY = 12;
				break;

			case 5:
				image = BattleCanvas.ptank43v;
				width = 1;
				height = 3;
				offsetX = 3;
				offsetY = 1;
				break;

			case 6:
				image = BattleCanvas.ptank44;
				width = 2;
				height = 2;
				offsetX = 4;
				offsetY = 1;
				break;
		}
		// Hits needed to destroy it, one per cell, e.g. type 6 is 2 by 2, so 4.
		cellCount = width * height;

		// width runs along the first grid index and height along the second; callers must keep
		// x+width and y+height inside the grid, since this loop has no bounds check.
		for (int i = this.x; i < this.x + width; i++) {
			for (int j = this.y; j < this.y + height; j++) {
				BattleCanvas.leftGrid[i][j].active = true;
				BattleCanvas.leftGrid[i][j].ready = false;
			}
		}

		// mark the free cells bordering the troop
		for (int i = this.x - 1; i <= this.x + width; i++) {
			for (int j = this.y - 1; j <= this.y + height; j++) {
				if (i <= BattleCanvas.gridWidth - 1 && i >= 0 && j <= BattleCanvas.gridHeight - 1 && j >= 0) {
					if (!BattleCanvas.leftGrid[i][j].active) {
						BattleCanvas.leftGrid[i][j].marked = true;
						BattleCanvas.leftGrid[i][j].ready = false;
					}
				}
			}
		}
	}

	/**
	 * Each call counts one hit; on the last one the ring is revealed and the footprint animated.
	 */
	public final void tick() {
		if (cellCount > 1) {
			cellCount--;
			return;
		} else if (cellCount == 1) {
			// Brings cellCount to 0, so later calls do nothing and troopCount drops only once.
			cellCount--;

			for (int i = x - 1; i <= x + width; i++) {
				for (int j = y - 1; j <= y + height; j++) {
					if (i <= BattleCanvas.gridWidth - 1 && i >= 0 && j <= BattleCanvas.gridHeight - 1 && j >= 0) {
						if (BattleCanvas.leftGrid[i][j].marked) {
							BattleCanvas.leftGrid[i][j].hit = true;
						}
						if (BattleCanvas.leftGrid[i][j].active) {
							BattleCanvas.leftGrid[i][j].animated = true;
						}
					}
				}
			}

			BattleCanvas.troopCount--;
		}
	}
}
