import javax.microedition.lcdui.Image;

/**
 * Enemy unit on enemyGrid, built the same way as Troop.
 */
public final class Building {
	Image image;
	Image altImage;

	int row;
	int col;
	int width;
	int height;

	public int cellCount;

	int cooldown;
	int range;

	/**
	 * Unknown types leave size 0, so nothing is placed and cellCount is 0.
	 */
	public Building(short type, int row, int col) {
		this.row = row;
		this.col = col;
		switch (type) {
			case 1:
				image = BattleCanvas.buildingImage1;
				altImage = BattleCanvas.buildingAltImage1;
				height = 1;
				width = 1;
				cooldown = 7;
				range = 3;
				break;

			case 2:
				image = BattleCanvas.buildingImage2;
				altImage = BattleCanvas.buildingAltImage2;
				width = 2;
				height = 1;
				cooldown = 0;
				range = 13;
				break;

			case 3:
				image = BattleCanvas.buildingImage3;
				altImage = BattleCanvas.buildingAltImage3;
				width = 1;
				height = 2;
				cooldown = 5;
				range = 1;
				break;

			case 4:
				image = BattleCanvas.buildingImage4;
				altImage = BattleCanvas.buildingAltImage4;
				width = 3;
				height = 1;
				cooldown = 0;
				range = 12;
				break;

			case 5:
				image = BattleCanvas.buildingImage5;
				altImage = BattleCanvas.buildingAltImage5;
				width = 1;
				height = 3;
				cooldown = 2;
				range = 1;
				break;

			case 6:
				image = BattleCanvas.buildingImage6;
				altImage = BattleCanvas.buildingAltImage6;
				height = 2;
				width = 2;
				cooldown = 2;
				range = 1;
				break;
		}
		// One hit per occupied cell, e.g. type 4 is 3 by 1, so 3.
		cellCount = width * height;

		// No bounds check; callers must keep the whole footprint on enemyGrid.
		for (int i = this.row; i < this.row + width; i++) {
			for (int j = this.col; j < this.col + height; j++) {
				BattleCanvas.enemyGrid[i][j].active = true;
				BattleCanvas.enemyGrid[i][j].ready = false;
			}
		}

		// mark the free cells bordering the building
		for (int i = this.row - 1; i <= this.row + width; i++) {
			for (int j = this.col - 1; j <= this.col + height; j++) {
				if (i <= BattleCanvas.rows - 1 && i >= 0 && j <= BattleCanvas.cols - 1 && j >= 0) {
					if (!BattleCanvas.enemyGrid[i][j].active) {
						BattleCanvas.enemyGrid[i][j].marked = true;
						BattleCanvas.enemyGrid[i][j].ready = false;
					}
				}
			}
		}
	}

	/**
	 * Same countdown as Troop.tick, but the final hit also ends placement mode.
	 */
	public final void tick() {
		if (cellCount > 1) {
			cellCount--;
			return;
		} else if (cellCount == 1) {
			cellCount--;

			// Clears the global placement state so the next input does not continue an old
			// placement.
			BattleCanvas.placing = false;
			BattleCanvas.selected = 0;

			for (int i = row - 1; i <= row + width; i++) {
				for (int j = col - 1; j <= col + height; j++) {
					if (i <= BattleCanvas.rows - 1 && i >= 0 && j <= BattleCanvas.cols - 1 && j >= 0) {
						if (BattleCanvas.enemyGrid[i][j].marked) {
							BattleCanvas.enemyGrid[i][j].visible = true;
						}
						if (BattleCanvas.enemyGrid[i][j].active) {
							BattleCanvas.enemyGrid[i][j].animated = true;
						}
					}
				}
			}

			// Decremented only on the final hit because cellCount reaches 0 here.
			BattleCanvas.buildingCount--;
		}
	}
}
