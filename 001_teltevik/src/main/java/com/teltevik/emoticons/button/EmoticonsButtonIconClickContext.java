/*
 * Bundles the details of one icon tap: the icon itself, whether it came from the recents tab or
 * the genius set, the tab, family and page it sat on, and its cell in the page grid. It is a
 * package-private holder with public mutable fields and no behavior.
 */
package com.teltevik.emoticons.button;

import com.teltevik.IconData;

//Class to hold info about an icon click by the user
class EmoticonsButtonIconClickContext {
	/**
	 * Copies each argument unchecked into the field of the same name. Here rows and cellsPerRow
	 * give the grid size, while row and column locate the tapped cell.
	 */
	public EmoticonsButtonIconClickContext(IconData icon, boolean isFromRecentsTab, boolean isGeniousIcon, String tabName, int tabNumber, String familyName, int familyNumber, int pageNumber,
			int positionInPage, int iconsPerPage, int row, int column, int rows, int cellsPerRow) {
		this.icon = icon;
		this.isFromRecentsTab = isFromRecentsTab;
		this.isGeniousIcon = isGeniousIcon;
		this.familyName = familyName;
		this.tabName = tabName;
		this.pageNumber = pageNumber;
		this.tabNumber = tabNumber;
		this.familyNumber = familyNumber;
		this.positionInPage = positionInPage;
		this.iconsPerPage = iconsPerPage;
		this.row = row;
		this.column = column;
		this.rows = rows;
		this.cellsPerRow = cellsPerRow;
	}
	
	public IconData icon;
	public boolean isFromRecentsTab;
	public boolean isGeniousIcon;
	public String tabName;
	public String familyName;
	public int pageNumber;
	public int tabNumber;
	public int familyNumber;
	public int positionInPage;
	public int iconsPerPage;
	public int row;
	public int column;
	public int rows;
	public int cellsPerRow;
}
