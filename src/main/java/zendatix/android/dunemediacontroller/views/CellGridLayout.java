/*
 * Lays out its children in a fixed grid of equal cells, filling each row left to right before
 * moving down, and centers each child inside its cell. The setters store the column count and cell
 * size and then request a new layout, so onMeasure and onLayout always read the current values.
 * onMeasure caps every visible child at one cell and sizes the grid from the child count. onLayout
 * then walks the children in the same order and advances a column counter and a row offset.
 */
package zendatix.android.dunemediacontroller.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import zendatix.android.dunemediacontroller.helper.Utils;

public class CellGridLayout extends ViewGroup {
    int columns;

    int cellWidth;

    int cellHeight;

    public CellGridLayout(Context context) {
        super(context);
    }

    public void setColumns(int columns) {
        this.columns = columns;
        requestLayout();
    }

    public void setCellWidth(int cellWidth) {
        this.cellWidth = cellWidth;
        requestLayout();
    }

    public void setCellHeight(int cellHeight) {
        this.cellHeight = cellHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST lets a child be smaller than its cell but never larger, which keeps the
        // centering offsets in onLayout from going negative.
        int cellWidthSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.AT_MOST);
        int cellHeightSpec = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.AT_MOST);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                child.measure(cellWidthSpec, cellHeightSpec);
            }
        }
        // As onLayout places them: columns cells per row, at least 1.
        int perRow = Math.max(columns, 1);
        // Width covers only as many columns as there are children, and height covers
        // Utils.ceilDiv(childCount, perRow) rows; with columns 3 and 2 children the width is 2 *
        // cellWidth, and with 5 children it is 3 * cellWidth. The count here includes GONE
        // children.
        setMeasuredDimension(resolveSize(cellWidth * Math.min(perRow, childCount), widthMeasureSpec),
                resolveSize(cellHeight * Utils.ceilDiv(childCount, perRow), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int cellWidth = this.cellWidth;
        final int cellHeight = this.cellHeight;
        // A negative column count becomes 1. Zero also puts each child on its own row, because
        // column < cellsPerRow - 1 never holds.
        int cellsPerRow = this.columns < 0 ? 1 : this.columns;

        int column = 0;
        // 現在の行の上端
        int rowTop = 0;

        int childCount = getChildCount();
        for (int index = 0; index < childCount; index++) {
            final View child = getChildAt(index);
            if (child.getVisibility() != GONE) {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();

                // The cell origin comes from the column index and the row offset, and half the
                // spare space centers the child; a 40px child in a 100px cell starts 30px into it.
                final int childLeft = getPaddingLeft() + column * cellWidth + (cellWidth - childWidth) / 2;
                final int childTop = getPaddingTop() + rowTop + (cellHeight - childHeight) / 2;
                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

                // The last column of a row resets the counter and moves the row offset down one
                // cell height; GONE children are skipped and take no cell.
                if (column < cellsPerRow - 1) {
                    column++;
                } else {
                    column = 0;
                    rowTop += cellHeight;
                }
            }
        }
    }

}
