/*
 * Shows one map page: an image file and SVG shapes loaded from files named after the map id, drawn
 * in a MapView. When a shape becomes active, the company at the shape's display location is looked
 * up and shown in a banner, and the map scrolls if the banner covers the shape. Tapping the banner
 * opens that company's details. A receiver registered from onCreate to onDestroy reloads the image
 * when a download broadcast carries this map's id. A shape passed to setShapeToFocus is applied
 * once, in onActivityCreated.
 */
package com.valletec.match.matchtemplate.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.ResourceType;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.common.map.MapShape;
import com.valletec.match.matchtemplate.common.map.MapSvgParser;
import com.valletec.match.matchtemplate.components.map.BannerView;
import com.valletec.match.matchtemplate.components.map.MapView;
import com.valletec.match.matchtemplate.components.map.ShapeView;
import com.valletec.match.matchtemplate.data.MapsDataHelper;
import com.valletec.match.matchtemplate.data.VirtualCompanyDataHelper;
import com.valletec.match.matchtemplate.models.Map;

import java.io.File;
import java.util.ArrayList;

public class MapItemFragment extends Fragment implements MapView.MapViewListener {
	// Logging
	private static final String TAG = "MapItemFragment";
	private static final String TAG_EXCEPTION = "MapItemFragmentException";

	// Data
	private VirtualCompanyDataHelper virtualCompanyDataHelper;
	/**
	 * Arguments key. Only the map id goes into arguments; the other fields are plain references.
	 */
	private static final String MAP_ID = "mapId";
	private Map map;
	/**
	 * Set only through newInstance, so it stays null on a fragment that the system re-creates.
	 */
	private MapFragment mapFragment;
	private MapShape shapeToFocus;

	// Views
	private View rootView;
	private ProgressBar progressBar;
	private MapView mapView;
	private FrameLayout bannerContainerView;
	private BannerView bannerView;

	private BroadcastReceiver mapImagesSyncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action string is a fixed prefix plus the maps directory name, so only map image
			// downloads reach this receiver.
			Log.d(TAG, "mapImagesSyncReceiver for " + map.title);
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// getInt returns 0 when the key is missing, so a broadcast without "image_id"
				// matches only a map whose id is 0.
				Integer mapId = bundle.getInt("image_id");
				if (mapId != null) {
					if (mapId.equals(map.id)) {
						Log.d(TAG, "In mapImagesSyncReceiver map Id matches");
						refreshImage();
					}
				}
			}
		}
	};

	// Constructors
	public static MapItemFragment newInstance(Map map, MapFragment mapFragment) {
		// The map object is set directly. Its id is also saved in arguments so that onCreate can
		// reload the map after the fragment is re-created.
		MapItemFragment fragment = new MapItemFragment();
		fragment.mapFragment = mapFragment;
		fragment.map = map;
		Bundle arguments = new Bundle();
		arguments.putInt(MAP_ID, map.id);
		fragment.setArguments(arguments);
		return fragment;
	}

	// Overridden methods
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment that the system restores has only its arguments, so its map is read back by id.
		if (map == null) {
			map = MapsDataHelper.getInstance(getContext()).get(getArguments().getInt(MAP_ID));
		}

		// Registered in onCreate rather than onResume, so downloads still refresh the image while
		// the page is off screen. It is unregistered in onDestroy.
		getActivity().registerReceiver(mapImagesSyncReceiver,
				new IntentFilter("com.valletec.match.tasks.DownloadImageTask" + getString(R.string.maps_dir_name)));

		virtualCompanyDataHelper = VirtualCompanyDataHelper.getInstance(getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.map_item, container, false);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		bannerContainerView = (FrameLayout) rootView.findViewById(R.id.banner_container);
		bannerView = (BannerView) rootView.findViewById(R.id.banner_view);

		mapView = (MapView) rootView.findViewById(R.id.map_view);
		mapView.setListener(this);

		TextView titleTextView = (TextView) rootView.findViewById(R.id.title_text);
		titleTextView.setText(map.title);

		bannerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ResourceType resourceType = bannerView.getResourceType();
				int resourceId = bannerView.getResourceId();
				// An id of -1 means the banner holds no resource. Only COMPANIES resources lead
				// anywhere.
				if (resourceType != null && resourceId != -1) {
					String currentFragmentTag = Utils.getBackEntryTag(getActivity());

					if (resourceType == ResourceType.COMPANIES) {
						FragmentActivity activity = getActivity();
						FragmentManager fragmentManager = activity.getSupportFragmentManager();
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						// When company details are already on top, that fragment gets the new id
						// and the back stack is popped at once. The committed transaction carries
						// only the animation setting.
						if (currentFragmentTag != null && currentFragmentTag.equals("CompanyDetailFragment")) {
							transaction.setCustomAnimations(R.anim.slide_in_right_fast, R.anim.slide_out_right_fast);
							CompanyDetailsFragment cFragment = (CompanyDetailsFragment) fragmentManager
									.findFragmentByTag(currentFragmentTag);
							if (cFragment != null) {
								cFragment.setCompanyId(resourceId);
							}
							fragmentManager.popBackStackImmediate();

							transaction.commit();
						} else {
							// Otherwise company details replace the content, and the back-stack
							// entry is tagged with MapFragment.TAG so Back returns to the maps.
							transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left,
									R.anim.slide_in_right, R.anim.slide_out_right);
							transaction.replace(R.id.content_container,
									CompanyDetailsFragment.newInstance(resourceId));
							transaction.addToBackStack(MapFragment.TAG);
							transaction.commit();
						}
					}
				}
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Needs mapView and progressBar from onCreateView, which runs first.
		refreshImage();

		if (shapeToFocus != null) {
			mapView.setShapeToFocus(shapeToFocus);

			String location = shapeToFocus.getDisplayLocation();
			if (location != null) {
				// The banner shows the first company found at that location, with no animation
				// because the page is just appearing.
				Cursor c = virtualCompanyDataHelper.getCompanies(map.conferenceId, null, null, location, null);
				if (c != null && c.getCount() > 0 && c.moveToFirst()) {
					showBannerView(c, false);
				}
				if (c != null) {
					c.close();
				}
			}

			// Cleared so the focus and banner apply only once, and not again if the view is
			// rebuilt.
			shapeToFocus = null;
		}
	}

	/**
	 * Looks up the image and SVG by map id in the maps directory. For example, id 7 gives the
	 * image for "7" and the shapes from "7.svg". The progress bar is hidden only by
	 * onImageLoadSuccess, so it stays visible when no image file exists.
	 */
	private void refreshImage() {
		if (mapView == null) {
			Log.e(TAG_EXCEPTION, "mapView is null");
			return;
		}

		File file = Utils.getImageFile(map.id.toString(), getString(R.string.maps_dir_name), getContext());

		progressBar.setVisibility(View.VISIBLE);

		if (file == null) {
			Log.e(TAG_EXCEPTION, "map image for " + map.title + " (" + map.id.toString() + ") is NULL");
		} else {
			mapView.setImageFile(file);

			// Get SVG file with same name as image file
			File svgFile = Utils.getFile(map.id.toString() + ".svg", getString(R.string.maps_dir_name), getContext());

			if (svgFile != null) {
				ArrayList<MapShape> shapes = MapSvgParser.getShapesFromSvgFile(map.id,
						svgFile.getAbsolutePath(), getContext());

				// Shapes are replaced only when an SVG exists; otherwise the MapView keeps
				// whatever shapes it had.
				mapView.setShapes(shapes);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Lets the MapView release its resources while the fragment itself may live on.
		cleanup();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onCreate.
		getActivity().unregisterReceiver(mapImagesSyncReceiver);
	}

	// Private methods
	private void cleanup() {
		if (rootView != null && mapView != null) {
			mapView.cleanup();
		}
	}

	// Interface function overrides
	@Override
	public void onImageLoadSuccess() {
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onImageLoadError() {

	}

	/**
	 * Reads the _id, name and descriptions columns from the cursor's current row. The caller must
	 * position the cursor first and close it afterwards. The banner is cleared first, so a null
	 * name, description or image does not leave the previous company's values.
	 */
	private void showBannerView(Cursor c, boolean animate) {
		Integer id = c.getInt(c.getColumnIndex("_id"));
		String name = c.getString(c.getColumnIndex("name"));
		String description = c.getString(c.getColumnIndex("descriptions"));
		File bannerFile = Utils.getImageFile(String.valueOf(id), getString(R.string.companies_dir_name), getContext());

		bannerView.clear();
		bannerView.setResource(id, ResourceType.COMPANIES);
		if (name != null) {
			bannerView.setTitle(name);
		}
		if (description != null) {
			bannerView.setDescription(description);
		}
		if (bannerFile != null) {
			bannerView.setImage(bannerFile);
		}

		bannerView.show(animate);
	}

	// Interface functions
	@Override
	public void onShapeActive(ShapeView shapeView) {
		String location = shapeView.getShape().getDisplayLocation();

		if (location != null) {
			Cursor c = virtualCompanyDataHelper.getCompanies(map.conferenceId, null, null, location, null);

			// No company at this location: the cursor is closed and no banner is shown.
			if (c == null || c.getCount() == 0) {
				if (c != null) {
					c.close();
				}
				return;
			}

			if (c.moveToFirst()) {
				showBannerView(c, true);
				c.close();

				if (doesShapeOverlapWithBannerView(shapeView.getShape().getContour())) {
					Rect bannerRect = new Rect();
					bannerContainerView.getHitRect(bannerRect);

					if (bannerRect != null) {
						RectF shapeRectF = new RectF(shapeView.getShape().getContour());
						// The contour is in image coordinates. mapView.matrix maps it to the
						// view's current zoom and pan.
						mapView.matrix.mapRect(shapeRectF);

						Rect shapeRect = new Rect();
						shapeRectF.roundOut(shapeRect);

						// Scroll map vertically so that overlap is reduced
						final float overlap = Math.abs(bannerRect.bottom - shapeRect.top - mapView.getTop());
						final Point offset = new Point(0, (int) overlap + (int) (20 * getResources().getDisplayMetrics().density));

						Handler handler = new Handler();
						// The scroll runs 250 ms later on the main thread, so it takes the mapView
						// at that moment.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mapView != null) {
									mapView.getTouchImageView().scrollByOffset(offset);
								}
							}
						}, 250);
					}
				}
			}
		}
	}

	/**
	 * Maps the contour to view coordinates, then shifts it by the map's top so it sits in the same
	 * parent coordinates as the banner's hit rect. intersect returns whether the two overlap; the
	 * rect it changes is a local copy.
	 */
	private boolean doesShapeOverlapWithBannerView(Rect shapeRect) {
		RectF mapShapeRectF = new RectF(shapeRect);
		mapView.matrix.mapRect(mapShapeRectF);

		Rect mapShapeRect = new Rect();
		mapShapeRectF.roundOut(mapShapeRect);

		mapShapeRect.top += mapView.getTop();
		mapShapeRect.bottom += mapView.getTop();

		Rect bannerRect = new Rect();
		bannerContainerView.getHitRect(bannerRect);

		if (bannerRect == null) {
			return false;
		}

		return bannerRect.intersect(mapShapeRect);
	}

	@Override
	public void onShapeInactive(ShapeView shapeView) {
        // Hides with animation, whatever shape became inactive.
        bannerView.hide(true);
	}

	// Getter/setters
	public void setShapeToFocus(MapShape shapeToFocus) {
		// Takes effect only if set before onActivityCreated runs.
		this.shapeToFocus = shapeToFocus;
	}

	public Integer getMapId() { return this.map.id; }
}
