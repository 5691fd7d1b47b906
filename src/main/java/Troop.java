import javax.microedition.lcdui.Image;

/**
 * Enemy troop on leftGrid; its footprint marks cells and cellCount counts remaining hits.
 */
public final class Troop {
	public int cellCount;
	Image image;
	int row;
	int col;
	int width;
	int height;
	int range;
	int cooldown;

	public Troop(short type, int row, int col) {
		this.row = row;
		this.col = col;
		switch (type) {
			case 1:
				image = BattleCanvas.ptank41;
				width = 1;
				height = 1;
				range = 5;
				cooldown = 3;
				break;

			case 2:
				image = BattleCanvas.ptank42h;
				width = 2;
				height = 1;
				range = 3;
				cooldown = 13;
				break;

			case 3:
				image = BattleCanvas.ptank42v;
				width = 1;
				height = 2;
				range = 3;
				cooldown = 1;
				break;

			case 4:
				image = BattleCanvas.ptank43h;
				width = 3;
				height = 1;
				range = 3;
				cooldown = 12;
				break;

			case 5:
				image = BattleCanvas.ptank43v;
				width = 1;
				height = 3;
				range = 3;
				cooldown = 1;
				break;

			case 6:
				image = BattleCanvas.ptank44;
				width = 2;
				height = 2;
				range = 4;
				cooldown = 1;
				break;
		}
		// Hits needed to destroy it, one per cell, e.g. type 6 is 2 by 2, so 4.
		cellCount = width * height;

		// width runs along the first grid index and height along the second; callers must keep
		// row+width and col+height inside the grid, since this loop has no bounds check.
		for (int i = this.row; i < this.row + width; i++) {
			for (int j = this.col; j < this.col + height; j++) {
				BattleCanvas.leftGrid[i][j].active = true;
				BattleCanvas.leftGrid[i][j].ready = false;
			}
		}

		// mark the free cells bordering the troop
		for (int i = this.row - 1; i <= this.row + width; i++) {
			for (int j = this.col - 1; j <= this.col + height; j++) {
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

			for (int i = row - 1; i <= row + width; i++) {
				for (int j = col - 1; j <= col + height; j++) {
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
