package spatial.index;

import util.Logger;
import util.PerfTimer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The QuadTree class implements a data structure to efficiently perform spatial
 * queries on a rectangular area.
 */
public class QuadTree<T extends QuadTree.ClusterItem> {

	private Set<T> points;
	private final BoundingBox2 bounds;
	private List<QuadTree<T>> children = null;
	private Class<T> itemClass;
	private int averageValue = 0;
	private int totalCount = 0;

	/**
	 * Create new instance. As {@code itemClass} is used to create cluster
	 * items, this class MUST have a public constructor without arguments!
	 *
	 * @param minX        MinX of the quad tree boundary
	 * @param maxX        MaxX of the quad tree boundary
	 * @param minY        MinY of the quad tree boundary
	 * @param maxY        MaxY of the quad tree boundary
	 * @param itemClass class for cluster item creation
	 */
	public QuadTree(double minX, double maxX, double minY, double maxY, Class<T> itemClass) {
		this(new BoundingBox2(minX, maxX, minY, maxY), itemClass);
	}

	/**
	 * Create new instance. As {@code itemClass} is used to create cluster
	 * items, this class MUST have a public constructor without arguments!
	 *
	 * @param box       area of the quad tree
	 * @param itemClass class for cluster item creation
	 */
	private QuadTree(BoundingBox2 box, Class<T> itemClass) {
		this.itemClass = itemClass;
		this.bounds = box;
	}

	/**
	 * Insert an item into the proper subtree
	 *
	 * @param item The item to insert
	 */
	private void insertItem(double x, double y, T item) {
		// Integer running weighted average, so it truncates. For example, average 10 over count 1
		// plus value 13 with count 1 gives 23 / 2 = 11.
		// Items of count 0 leave the average as it is.
		if (totalCount + item.getCount() != 0) {
			averageValue = (averageValue * totalCount + item.getValue() * item.getCount()) / (totalCount + item.getCount());
		}
		// Updated on every node along the path, so each node's totals cover its whole subtree.
		totalCount += item.getCount();

		if (children != null) {
			double midY = bounds.centerY;
			double midX = bounds.centerX;

			int quadrant = -1;

			// Order matches subdivide: 0 is low X/low Y, 1 high X/low Y, 2 low X/high Y, 3 high
			// X/high Y. Points on a center line go high.
			if (y < midY) {
				quadrant = (x < midX) ? 0 : 1;
			} else {
				quadrant = (x < midX) ? 2 : 3;
			}
			children.get(quadrant).insertItem(x, y, item);

			return;
		}

		if (points == null) {
			points = new HashSet<>();
		}

		// A set, so an item already present is not stored twice, though its count was still added
		// above.
		points.add(item);

		// A node one unit across or less is not split, so items on one point cannot split it
		// without end.
		if (points.size() > 50 && bounds.maxSide() > 1) {
			subdivide();
		}
	}

	/**
	 * Find all items within the search bounds
	 *
	 * @param searchVolume the bounds to search for item in
	 * @param results      a list where matching items are added
	 */
	private void collectInto(BoundingBox2 searchVolume, Collection<T> results, int minSize) {

		if (!bounds.overlaps(searchVolume)) {
			return;
		}

		// We have stopped the recursion by a radius less than the minimum possible cluster.
		Logger.log("drawrad: minSize: "+minSize+", size: "+bounds.maxSide());
		// A node no larger than minSize yields one synthetic item at its center for its whole
		// subtree, even if the search only partly covers it or it is empty.
		if (bounds.maxSide() <= minSize) {
			try {
				// So instead of returning all those items, we return one artificial representative.
				T cluster = itemClass.newInstance();
				cluster.setCluster(bounds.center(), averageValue, totalCount);
				results.add(cluster);
				Logger.log("drawrad: quick path");
				return;
			} catch (InstantiationException | IllegalAccessException e) {
				// If creation fails, the node is collected normally below.
				e.printStackTrace();
			}
		}

		if (children != null) {
			for (QuadTree<T> child : children) {
				child.collectInto(searchVolume, results, minSize);
			}
		} else if (points != null) {
			// A leaf lying fully inside the search box skips the per-item test.
			if (searchVolume.containsBox(bounds)) {
				results.addAll(points);
			} else {
				for (T item : points) {
					if (searchVolume.containsPoint(item.getPoint())) {
						results.add(item);
					}
				}
			}
		}
	}

	/**
	 * Move an existing trunk node's items to its four leaf nodes
	 */
	private void subdivide() {
		children = new ArrayList<>(4);
		children.add(new QuadTree<>(bounds.minX, bounds.centerX, bounds.minY, bounds.centerY, itemClass));
		children.add(new QuadTree<>(bounds.centerX, bounds.maxX, bounds.minY, bounds.centerY, itemClass));
		children.add(new QuadTree<>(bounds.minX, bounds.centerX, bounds.centerY, bounds.maxY, itemClass));
		children.add(new QuadTree<>(bounds.centerX, bounds.maxX, bounds.centerY, bounds.maxY, itemClass));

		Set<T> items = points;

		// Cleared before reinsertion so insertItem routes items into the children. The totals are
		// reset because reinsertion adds each item again.
		points = null;
		totalCount = averageValue = 0;

		for (T item : items) {
			insertItem(item.getPoint().x, item.getPoint().y, item);
		}
	}

	/**
	 * Insert an item
	 *
	 * @param item The item to insert
	 */
	public void add(T item) {
		final GeoPoint2 point = item.getPoint();

		Logger.log("Point added: "+point);
		// Items outside the root bounds are dropped without notice.
		if (bounds.contains(point.x, point.y)) {
			insertItem(point.x, point.y, item);
		}
	}

	public void addAll(ArrayList<T> items) {
		int timeStart = PerfTimer.start();
		for (T item : items) {
			add(item);
		}
		PerfTimer.end(timeStart, "Added " + items.size() + " points");
	}


	public Collection<T> query(BoundingBox2 searchBounds, int minSize) {
		int timeStart = PerfTimer.start();
		List<T> items = new ArrayList<>();
		collectInto(searchBounds, items, minSize);
		PerfTimer.end(timeStart, "Found " + items.size() + " points");
		return items;
	}

	public interface ClusterItem {
		GeoPoint2 getPoint();
		int getCount();
		int getValue();
		// turns a freshly created item into an artificial cluster representative
		void setCluster(GeoPoint2 point, int value, int count);
	}
}
