package zendatix.android.dunemediacontroller.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import zendatix.android.dunemediacontroller.connection.DuneFolder;
import zendatix.android.dunemediacontroller.connection.FolderConfig;
import zendatix.android.dunemediacontroller.helper.Dimension;
import zendatix.android.dunemediacontroller.helper.Logger;
import zendatix.android.dunemediacontroller.helper.Utils;
import zendatix.android.dunemediacontroller.image.IconRequest;
import zendatix.android.dunemediacontroller.image.ImageRequest;
import zendatix.android.dunemediacontroller.image.ImageThreadLoader;
import zendatix.android.dunemediacontroller.viewpager.ViewPager;
import zendatix.android.dunemediacontroller.viewpager.ViewPagerAdapter;
import zendatix.android.dunemediacontroller.views.CellGridLayout;
import zendatix.android.dunemediacontroller.views.IconLabelView;

import java.util.Stack;

/**
 * Pager adapter showing the icons of a folder as grid pages. Uses
 * ImageThreadLoader to fetch the icon graphics.
 */
public class FolderPagerAdapter extends ViewPagerAdapter {

	/** Adressiert die aktuelle Java-Umgebung */
	private Context context = null;

	/** Aktueller Ordner */
	private DuneFolder folder = null;

	/** Verwaltet die Lazy-Icons */
	private final ImageThreadLoader iconLoader = ImageThreadLoader
			.getInstance();

	/** Verwaltet das Click-Verhalten */
	private ItemListener listener = null;

	/** Betrachtete Seitenzahl */
	private int count = 0;

	/** Pro Seite angezeigte Bilder */
	private int itemsPerPage = 0;

	/** Gibt ein BetrachtungslayoutElement zur Wiederverwendung frei */
	private final Stack<IconLabelView> recycledCells = new Stack<IconLabelView>();

	/** Gibt eine Seite zur Wiederverwendung frei */
	private final Stack<CellGridLayout> recycledPages = new Stack<CellGridLayout>();

	/** Schwingt bei Berührungen des Bildschirms */
	private boolean hapticEnabled = false;

	/** Titel die rollen */
	private boolean textScrolling = true;

	/**
	 * Basis-Constructor
	 * 
	 * @param context
	 *            Aktueller Kontext
	 * @param listener
	 *            {@link ItemListener}
	 */
	public FolderPagerAdapter(Context context, ItemListener listener) {
		super();
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		if (folder != null) {
			// Recomputes the page count from the grid shape. With 3 columns × 4 rows, 12 icons fit
			// on a page, so 25 icons give 3 pages.
			itemsPerPage = folder.getCols() * folder.getRows();
			// With zero rows or columns the count is 0, and ceilDiv is never called with a zero
			// divisor.
			count = itemsPerPage > 0 ? Utils.ceilDiv(folder.getIconCount(),
					itemsPerPage) : 0;
		}
		super.notifyDataSetChanged();
	}

	/**
	 * @param folder
	 *            Assozierter Ordner für diesen Adapter
	 * @param preLoad
	 *            Unabhängig der Benutzereingaben Bilder laden
	 */
	public void setFolder(DuneFolder folder, boolean preLoad) {
		if (Logger.isTraceEnabled())
			Log.v("DuneFolderPagerAdapter", "setFolder()");

		// folder must not be null. Setting an equal folder again changes nothing and starts no
		// preload.
		if (!folder.equals(this.folder)) {
			this.folder = folder;

			// Recomputes itemsPerPage and count before any preload starts.
			notifyDataSetChanged();

			if (preLoad)
				preloadIcons();
		}
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		final ViewPager pager = (ViewPager) collection;
		if (view instanceof CellGridLayout) {
			final CellGridLayout cellGrid = (CellGridLayout) view;
			pager.removeView(cellGrid);
			final int childCount = cellGrid.getChildCount();
			// Each cell loses its bitmap and is pushed for reuse by createCell.
			for (int i = 0; i < childCount; ++i) {
				final IconLabelView cell = (IconLabelView) cellGrid
						.getChildAt(i);
				cell.getIcon().setImageBitmap(null);
				recycledCells.push(cell);
			}
			// Runs after the loop, so getChildAt indices stay valid while the loop walks them.
			cellGrid.removeAllViews();

			recycledPages.push(cellGrid);
		} else {
			pager.removeView((View) view);
		}
	}

	@Override
	public void finishUpdate(ViewGroup view) {
	}

	@Override
	public int getPageCount() {
		return count;
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		final CellGridLayout cellGrid;
		if (recycledPages.isEmpty()) {
			cellGrid = new CellGridLayout(context.getApplicationContext());
		} else {
			cellGrid = recycledPages.pop();
		}

		// A folder must be set before pages are created.
		final Rect rect = folder.getPadding();
		final Dimension dimension = folder.getIconSize();
		cellGrid.setPadding(rect.left, rect.top, rect.right, rect.bottom);
		cellGrid.setCellWidth(dimension.getWidth());
		cellGrid.setCellHeight(dimension.getHeight());
		cellGrid.setColumns(folder.getCols());

		// The last page may be partial. With 25 icons and 12 per page, page 2 holds only index 24.
		for (int i = 0; i < itemsPerPage; ++i) {
			final int itemIndex = itemsPerPage * position + i;
			if (itemIndex < folder.getIconCount())
				cellGrid.addView(createCell(itemIndex));
		}

		// A recycled page can still be attached somewhere; adding a view that has a parent throws
		// IllegalStateException.
		final ViewGroup previousParent = (ViewGroup) cellGrid.getParent();
		if (previousParent != null) {
			previousParent.removeView(cellGrid);
		}

		// The tag holds the page position. It is used below to keep the pages ordered in the
		// pager.
		cellGrid.setTag(Integer.valueOf(position));
		// Inserts before the first page with a smaller position, so pages stay in descending
		// position order. With tags [3, 1], page 2 goes to index 1, giving [3, 2, 1]. Children
		// that are not pages are skipped.
		boolean inserted = false;
		for (int i = 0; i < collection.getChildCount(); ++i) {
			View child = collection.getChildAt(i);
			if (child instanceof CellGridLayout) {
				if (position > (Integer) child.getTag()) {
					collection.addView(cellGrid, i);
					inserted = true;
					break;
				}
			}
		}

		if (!inserted)
			collection.addView(cellGrid);

		return cellGrid;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// Seiten werden bei jeder Änderung neu erzeugt
		return POSITION_NONE;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void setPrimaryItem(ViewGroup collection, int position, Object view) {
		// Only the primary page gets click listeners and haptics; all other pages have them
		// removed. Nothing changes when there is no listener.
		if (listener != null) {
			for (int i = 0; i < collection.getChildCount(); ++i) {
				final View child = collection.getChildAt(i);
				if (child instanceof CellGridLayout) {
					if (child.equals(view)) {
						attachListeners((CellGridLayout) child);
					} else {
						detachListeners((CellGridLayout) child);
					}
				}
			}
		}
	}

	/**
	 * Setzt die Listener auf die aktive Seite und ihre Elemente
	 * 
	 * @param page
	 *            Seite
	 */
	private void attachListeners(ViewGroup page) {
		for (int i = 0; i < page.getChildCount(); ++i) {
			final View cell = page.getChildAt(i);
			cell.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (listener != null) {
						// The cell tag is the item index set in createCell.
						final int index = (Integer) view.getTag();
						listener.onItemClick(view, folder.getItem(index));
					}
				}
			});
			cell.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					final boolean handled;
					if (listener != null) {
						final int index = (Integer) view.getTag();
						handled = listener.onItemLongClick(view,
								folder.getItem(index));
					} else {
						handled = false;
					}
					return handled;
				}
			});
			cell.setHapticFeedbackEnabled(hapticEnabled);
		}
		page.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				return listener != null && listener.onLongClick(view);
			}
		});
		page.setHapticFeedbackEnabled(hapticEnabled);
		page.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onClick(view);
				}
			}
		});
	}

	/**
	 * Entfernt die Listener von einer inaktiven Seite und ihren Elementen
	 * 
	 * @param page
	 *            Seite
	 */
	private void detachListeners(ViewGroup page) {
		for (int i = 0; i < page.getChildCount(); ++i) {
			final View cell = page.getChildAt(i);
			cell.setOnClickListener(null);
			cell.setOnLongClickListener(null);
			cell.setHapticFeedbackEnabled(false);
		}
		page.setOnClickListener(null);
		page.setOnLongClickListener(null);
		page.setHapticFeedbackEnabled(false);
	}

	@Override
	public void startUpdate(ViewGroup view) {
	}

	/**
	 * Seite, zu der der Index gehört
	 * 
	 * @param index
	 *            Position eines Elements
	 * @return Index der Seite
	 */
	public int pageOf(int index) {
		// Needs itemsPerPage > 0, i.e. a folder with rows and columns; otherwise the division
		// throws ArithmeticException. Index 25 with 12 per page is page 2.
		return (index / itemsPerPage);
	}

	/**
	 * Schaltet die Vibration ein und aus
	 * 
	 * @param enabled
	 *            {@code true} wenn das Vibrieren gewünscht wird
	 */
	public void setHapticEnabled(boolean enabled) {
		// Only a real change rebuilds the pages, and the new value applies to cells created after
		// that.
		if (enabled != hapticEnabled) {
			hapticEnabled = enabled;
			notifyDataSetChanged();
		}
	}

	/**
	 * Schaltet ein und aus, ob Titel rollen
	 * 
	 * @param enabled
	 *            {@code true} wenn die Titel rollen
	 */
	public void setTextScrolling(boolean enabled) {
		if (enabled != textScrolling) {
			textScrolling = enabled;
			notifyDataSetChanged();
		}
	}

	/**
	 * Generiert neues Bild Element zum Aufnehmen der Text- und grafischen
	 * Eigenschaften, recycelt so weit wie möglich
	 * 
	 * @param position
	 *            Index
	 * @return Eine vorbereitete Instanz des Elements
	 */
	private IconLabelView createCell(int position) {
		final Dimension dimension = folder.getIconSize();
		Context application = context.getApplicationContext();
		final String path = folder.getIconPath(position);
		final IconLabelView cell;
		if (recycledCells.isEmpty()) {
			cell = new IconLabelView(application);
		} else {
			cell = recycledCells.pop();
		}
		// Clicks read this item index, so it must be set on every reused cell.
		cell.setTag(Integer.valueOf(position));

		final ImageView icon = cell.getIcon();
		cell.setLayoutParams(new ViewGroup.LayoutParams(dimension.getWidth(),
				dimension.getHeight()));
		cell.setLabelPadding(8, 0, 8, folder.getTextBottom(position));
		cell.setLabel(folder.hasIconTexts() ? folder.getIconText(position)
				: null);
		cell.setTextSize(folder.getTextSize());
		cell.setTextColor(folder.getCaptionColor());
		cell.setTextScroll(textScrolling);
		IconRequest request = new IconRequest(path, icon, dimension,
				folder.getIconScale(position), folder.getItemGravity(position),
				cell.getLabelHeight(), folder.getIconX(position),
				folder.getIconY(position), folder.getIconBounds(position));

		// Bild sofort über den Loader laden
		icon.setTag(path);
		// Clears any bitmap left from earlier use, so a reused cell does not show the wrong icon.
		icon.setImageBitmap(null);
		if (path != null) {
			// Cells without an icon path keep an empty image.
			final ImageThreadLoader.LoadOptions loadOptions = iconLoader.new LoadOptions(request);
			iconLoader.loadNow(loadOptions);
		}

		return cell;
	}

	/**
	 * Vorladen von Bildsymbolen im Hintergrund
	 */
	private void preloadIcons() {
		// Captured so the thread keeps loading this folder even if a different folder is set
		// meanwhile.
		final DuneFolder folderToLoad = folder;
		if (Logger.isTraceEnabled())
			Log.v("DuneFolderPagerAdapter", "preLoadIcons()");

		// Threadbasiertes Laden der Bildsymbole
		new Thread(new Runnable() {

			@Override
			public void run() {
				final int count = folderToLoad.getIconCount();
				for (int i = 0; i < count; ++i) {
					String path = folderToLoad.getIconPath(i);
					if (path != null) {
						// No target view: the request is only passed to loadInBackground.
						final ImageThreadLoader.LoadOptions loadOptions = iconLoader.new LoadOptions(
								new ImageRequest(path,
										/* ImageView */null), true);
						iconLoader.loadInBackground(loadOptions);
					}
				}
			}
		}).start();
	}

	/**
	 * Handlet weiterleiten von UI-Zeigevorgängen zum Adapter
	 */
	public static interface ItemListener {

		/**
		 * Wird aufgerufen, wenn ein freier Bereich lange gedrückt wurde
		 * 
		 * @param view
		 *            {@link View} SelectedView
		 * @return true, wenn der Klick behandelt wurde
		 */
		boolean onLongClick(View view);

		/**
		 * Wird aufgerufen, wenn eine Position des Grids gedrückt wurde.
		 * 
		 * @param view
		 *            {@link View} Selected Viewgroup
		 * @param item
		 *            Selected Item
		 */
		void onItemClick(View view, FolderConfig item);

		/**
		 * Wird aufgerufen, wenn eine Position des Grids lange gedrückt wurde.
		 * 
		 * @param view
		 *            {@link View} Selected Viewgroup
		 * @param item
		 *            Selected Item
		 * @return true, wenn der Klick behandelt wurde
		 */
		boolean onItemLongClick(View view, FolderConfig item);

		/**
		 * Klick eines freien View außerhalb der Grid Elemente
		 * 
		 * @param view
		 *            {@link View} - View was pressed
		 */
		void onClick(View view);
	}
}
