/*
 * Shows a tiled base map with markers for parks, events, points of interest and heritage trees,
 * along with path polylines, the device location and an accuracy circle, and lets the user filter
 * what is shown by category. onCreate reads intent extras and then does one of two things: it
 * starts a request chain, or it builds graphics directly from parcelled stores and lines. Each
 * request chain first compares a server flag with the flag stored in SharedPreferences, then
 * either fetches full data or reuses the stored JSON. Graphics queued in pathGraphics before the
 * map is ready are added when the status listener reports INITIALIZED, and worker threads report
 * finished markers through main-thread handlers. categoryType, taken from a store's rating,
 * selects marker symbols, filter rules and popup labels. The compass button switches between a
 * north-up map and a map rotated by the orientation sensor.
 */
package com.obnomex.sparks.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.Callout;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.runtime.ArcGISRuntime;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.obnomex.customviews.BottomSheetPopup;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageLoader;
import com.obnomex.helpers.JsonParser;
import com.obnomex.helpers.LocationService;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.SelectableItemAdapter;
import com.obnomex.sparks.generics.SensorActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Place;
import com.obnomex.sparks.models.Polygon2;
import com.obnomex.sparks.models.Reward;
import com.obnomex.sparks.models.Store;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class MapActivity extends SensorActivity implements SensorEventListener, LocationService.LocationCallback {

	/**
	 * Scales each axis independently by target size over source size, so the aspect ratio is not
	 * kept. For example, a 120x80 bitmap resized to 60x60 gets factors 0.5 and 0.75. The last
	 * argument true asks createBitmap to filter while scaling.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		Matrix matrix = new Matrix();

		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		return scaledBitmap;
	}

	/**
	 * The two compass modes are only compared with each other. MODE_FIXED keeps the map at
	 * rotation 0, and MODE_DRIVEN lets onSensorChanged rotate it to the sensor heading.
	 */
	protected static final int MODE_FIXED = 1324;
	protected static final int MODE_DRIVEN = 6313;
	/**
	 * Incoming coordinates are latitude/longitude in reference 4326. projectPoint converts every
	 * marker into reference 3414 before it is placed on the map.
	 */
	private static final SpatialReference WGS84 = SpatialReference.create(4326);

	private static final SpatialReference EPSG3414 = SpatialReference.create(3414);

	private int compassMode = MODE_FIXED;
	private MapView mapView;
	private Point centerPoint;

	/**
	 * These hold IDs returned by graphicsLayer.addGraphic. The location and accuracy IDs are
	 * removed on each refreshMarkers and skipped by the tap handler, and a value of 0 means
	 * nothing has been added yet. staticPointGraphicId marks the one marker whose callout gets no
	 * detail arrow.
	 */
	private int locationGraphicId;
	private int accuracyGraphicId;
	protected int staticPointGraphicId;
	/**
	 * Holds the previous sensor heading in degrees, so that onSensorChanged can ignore changes of
	 * 3 degrees or less.
	 */
	private float lastHeading;

	private List<Drawable> pinDrawables = new ArrayList<Drawable>();
	private Graphic staticPointGraphic;

	/**
	 * A single layer holds every marker, line and location graphic. Any removeAll on it therefore
	 * also drops the location markers, which is why refreshMarkers must run afterwards.
	 */
	private GraphicsLayer graphicsLayer = new GraphicsLayer();
	/**
	 * pathGraphics is the set currently shown and zoomed to, rebuilt by the filter.
	 * categoryGraphics holds the park pins built by PinThread, which appear only through the
	 * filter checkbox. poiGraphics holds the point-of-interest markers from loadPinAsync, in
	 * download order.
	 */
	private ArrayList<Graphic> pathGraphics = new ArrayList<Graphic>();
	private ArrayList<Graphic> categoryGraphics = new ArrayList<Graphic>();
	private ArrayList<Graphic> poiGraphics = new ArrayList<Graphic>();
	private ArrayList<Reward> categories = new ArrayList<Reward>();
	private SelectableItemAdapter categoryAdapter;
	/**
	 * selectedIndices holds the checked filter rows, where 0 is "All" and, for category 8, 1 is
	 * "None". selectedParkIds holds integer codes used when categoryType is 7. selectedTagWords
	 * holds provideUrl values used for types 1, 2 and 8.
	 */
	private List<Integer> selectedIndices = new ArrayList<Integer>();
	private List<Integer> selectedParkIds = new ArrayList<Integer>();
	private List<String> selectedTagWords = new ArrayList<String>();
	private ListView categoryListView;
	private Graphic singleGraphic;
	private BottomSheetPopup filterPopup;
	private CheckBox showPathCheckBox;
	private Button filterButton;
	private Button doneButton;
	private ParkListTask parkTask;
	private ArrayList<Store> parks = new ArrayList<Store>();
	public ArrayList<Polygon2> pcnPaths = new ArrayList<Polygon2>();
	private PcnDataTask pcnTask;
	private EventsTask eventsTask;
	/**
	 * Set by any change in the filter popup and reset each time the popup opens. The Done button
	 * redraws only when this is true.
	 */
	private boolean filterChanged = false;
	/**
	 * Set from store ratings and by the request chains: 1 for stores built by the park tasks, 2
	 * when lines from the PCN chain or map_multi_line are shown, 7 for events, 8 for points of
	 * interest and 9 for heritage trees. It drives symbol choice and all filter branches.
	 */
	private int categoryType;
	private ArrayList<Polygon2> pcnLines;
	private boolean isCategory = false;
	/**
	 * Counts finished marker loads across handlers. When it reaches items.size(), markers are
	 * refreshed with zoom and the counter goes back to 0.
	 */
	private int loadedCount = 0;
	private ImageLoader imageLoader;
	/**
	 * When non-empty, drawPathLines keeps only asset lines whose type equals this value.
	 */
	private String cyclingType = "";
	private Bitmap redPointBitmap;
	private Bitmap locationBitmap;
	/**
	 * Ensures that a map which fails to load is rebuilt only once per activity instance.
	 */
	private boolean retryAttempted;
	/**
	 * Holds the flag from the latest cache-check response. It is written to preferences only after
	 * the full data has been stored, so a failed save makes the next visit fetch again.
	 */
	private String serverFlag;
	/**
	 * Holds the parsed cycling asset file. drawPathLines reads the asset only while this is null,
	 * so assigning it elsewhere stops the asset lines from being appended again.
	 */
	public JSONArray cyclingJson;
	private Bitmap heritageTreeBitmap;
	/**
	 * Taken from the intent and set to "" when absent. fromPage picks the request chain in
	 * onCreate and how the task results are used, and fromStatus makes some detail taps open
	 * DirectionActivity instead.
	 */
	private String fromPage = "";

	ProgressDialog progressDialog;

	// shared by every heritage tree marker once created
	PictureMarkerSymbol heritagePinSymbol;

	private Drawable defaultPinDrawable;
	private SensorManager sensorManager2;
	private Sensor compassSensor;
	private String fromStatus = "";

    /**
     * Holds the previous point geometry while the initial extent is collected. It is compared by
     * reference, not by coordinates.
     */
    private Point lastPoint;

	@InjectResource(R.drawable.ic_red_pin)
	private Drawable pinDrawable;

	@InjectResource(R.string.sparksFailToLoadMap)
	private String failMessage;

	@InjectView(R.id.ImageButtonMapCompass)
	private ImageButton compassButton;

	@InjectView(R.id.mainArcgisMapContainer)
	private FrameLayout mapContainer;

	@InjectView(R.id.CategoryImageView)
	private ImageView categoryImageView;

    private ArrayList<Store> items =  new ArrayList<Store>();

	/**
	 * MODE_FIXED resets the rotation to 0. MODE_DRIVEN only redraws the location markers when a
	 * fix exists, because the rotation itself is applied later by onSensorChanged.
	 */
	private void setCompassMode(int mode) {
		compassMode = mode;
		switch (compassMode) {
		case MODE_FIXED:
			if (mapView != null) {
				mapView.setRotationAngle(0f);
			}
			break;
		case MODE_DRIVEN:
			if (orientationHelper.hasLocation()) {
				refreshMarkers(false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The parameter shadows the pcnLines field. On the first call, while cyclingJson is null,
	 * asset lines are therefore appended to the list passed in: all of them when cyclingType is
	 * empty, only matching types otherwise, and none when fromStatus is "pcn_info". Every line in
	 * the list is then drawn and also kept in pathGraphics, so the line survives a layer removeAll
	 * when the filter re-adds pathGraphics.
	 */
	private void drawPathLines(ArrayList<Polygon2> pcnLines) {

        if( cyclingJson == null)
        {
            try {
                cyclingJson = new JSONArray(AppUtils.readAsset((Context) this, "jsonCycling.txt"));
                if (cyclingJson != null) {
                    for (int i = 0; i < cyclingJson.length(); i++) {
                        Polygon2 pcnline = JsonParser.parsePcnLine(cyclingJson.optJSONObject(i));
                        if (!fromStatus.equals("pcn_info")) {
                            if (!cyclingType.equals("")) {
                                if (pcnline.getType().equals(cyclingType)) {
                                    pcnLines.add(pcnline);
                                }
                            } else
                                pcnLines.add(pcnline);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


		for (Polygon2 pcnLine : pcnLines) {
			// Sets the width to 3. The green is only an initial colour, because each line's own
			// colour replaces it on the next statement.
			SimpleLineSymbol symbol = new SimpleLineSymbol(Color.GREEN, 3);
			symbol.setColor(pcnLine.getColor());
			// A line needs at least two points to form a polyline, so lines with zero or one point
			// are skipped.
			if (pcnLine.getPointCount() > 1) {
				Polyline polyline = new Polyline();
				polyline.startPath(pcnLine.getPoint(0));
				for (int i = 1; i < pcnLine.getPointCount(); i++) {
					polyline.lineTo(pcnLine.getPoint(i));
				}

				Graphic graphic = new Graphic(polyline, symbol);
				graphicsLayer.addGraphic(graphic);

				pathGraphics.add(graphic);
			}
		}
	}

	/**
	 * The worker thread fetches one 60x60 icon from the first store's address, with "/d/" replaced
	 * by "/p/". The handler then stores it as defaultPinDrawable and starts a GraphicThread for
	 * every store, and createGraphic uses that drawable for the shared heritage symbol. The
	 * handler binds to the calling thread's looper, so this must be called on the main thread,
	 * with a non-empty list and an open progressDialog.
	 */
	public void loadIconsAsync(final ArrayList<Store> stores) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
                progressDialog.dismiss();
                // When the download returns null, no markers are built, but the dialog is still
                // dismissed first.
                if ((Bitmap) message.obj != null){
                    defaultPinDrawable = new BitmapDrawable((Bitmap) message.obj);

                    if (defaultPinDrawable != null) {
                        if(stores.size() > 0)
                            categoryType = stores.get(0).getRating();

                        for (int i = 0; i < stores.size(); i++) {
                            GraphicThread graphicThread = new GraphicThread(stores.get(i), null);
                            graphicThread.start();
                        }
                    }
                }

			}
		};

		Thread iconLoaderThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = imageLoader.loadBitmap(stores.get(0).getAddress().replace("/d/", "/p/"), 60, 60);
				Message message = Message.obtain();
				message.obj = bitmap;
				handler.sendMessage(message);
			}
		});
		iconLoaderThread.start();
	}

	/**
	 * Picks the symbol by rating: 7 gets the scaled location bitmap, 1 and any unlisted rating get
	 * the red point, 8 gets the given drawable, and 9 gets the shared heritagePinSymbol. The
	 * attribute map is what the tap handler and openDetail read back. A null return means no
	 * marker for this call, and callers that add to lists check for it in some paths only.
	 */
	private Graphic createGraphic(Store park, Drawable defaultDrawable) {
		PictureMarkerSymbol pinSymbol = null;
		Point point = projectPoint(park.getLatitude(), park.getLongitude());
		Graphic g = null;
		if (park.getRating() == 7) {
			pinSymbol = new PictureMarkerSymbol(new BitmapDrawable(locationBitmap));
		} else if (park.getRating() == 1) {
			pinSymbol = new PictureMarkerSymbol(new BitmapDrawable(redPointBitmap));
        } else if(park.getRating() == 9) {
            // The heritage symbol is created once, from the first source available: the drawable
            // argument, then defaultPinDrawable, then the bundled tree bitmap or a download. Every
            // later rating-9 marker reuses it, even when a different drawable is passed.
            if(heritagePinSymbol == null)
            {
                if(defaultDrawable != null)
                {
                    heritagePinSymbol= new PictureMarkerSymbol(defaultDrawable);

                }else {
                    if(defaultPinDrawable != null)
                    {
                        heritagePinSymbol = new PictureMarkerSymbol(defaultPinDrawable);
                    }else{
                        // With no usable address, the symbol is set from the bundled bitmap but
                        // this call still returns null. The store gets no marker, while later
                        // rating-9 stores do.
                        if(park.getAddress() == null){
                            heritagePinSymbol = new PictureMarkerSymbol(new BitmapDrawable(heritageTreeBitmap));
                            return g;

                        }else{
                            if(park.getAddress().equals("")){
                                heritagePinSymbol = new PictureMarkerSymbol(new BitmapDrawable(heritageTreeBitmap));
                                return g;
                            }else {
                                // the marker is added once its icon has been downloaded
                                loadPinAsync(park);
                                return g;
                            }
                        }
                    }
                }
            }
		} else if (park.getRating() == 8) {
            pinSymbol = new PictureMarkerSymbol(defaultDrawable);
        }
		else {
            pinSymbol = new PictureMarkerSymbol(new BitmapDrawable(redPointBitmap));
        }

		// A LinkedHashMap keeps insertion order. "id" and "type" are stored as Integer because the
		// tap handler casts them back to Integer.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("name", park.getName());
		map.put("id", Integer.valueOf(park.getId()));
		map.put("type", Integer.valueOf(park.getRating()));
        map.put("latitude", park.getLatitude());
        map.put("longitude", park.getLongitude());

        // tag_word is what the category-8 filter compares with the selected words.
        if(park.getRating() == 9 || park.getRating() == 8)
        {
            map.put("tag_word", park.getPhone());
        }
        // When present, display_name replaces name in the callout text.
        if(park.getWebsite() != null)
        {
            map.put("display_name", park.getWebsite());
        }

        // The vertical offset is set on the shared heritage symbol on every call. That is
        // harmless, because the value is always 10.
        if(park.getRating() == 9)
        {
            heritagePinSymbol.setOffsetY(10f);
            g = new Graphic(point, heritagePinSymbol, map);
        }else{
            pinSymbol.setOffsetY(10f);
            g = new Graphic(point, pinSymbol, map);
        }

		return g;
	}

	/**
	 * The static point carries only a "name" attribute. Without an "id", its callout text gets no
	 * click handler, and its ID is also excluded from the detail arrow.
	 */
	private Graphic createStaticGraphic(String tag, double latitude, double longitude) {
		Point point = projectPoint(latitude, longitude);
		PictureMarkerSymbol pinSymbol = new PictureMarkerSymbol(pinDrawable);
		pinSymbol.setOffsetY(10f);
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("name", tag);
		Graphic g = new Graphic(point, pinSymbol, map);
		return g;
	}


	/**
	 * Point takes x before y, so longitude goes first. For example, latitude 1.35 and longitude
	 * 103.82 become Point(103.82, 1.35) before projection.
	 */
	private Point projectPoint(double latitude, double longitude) {
		Point point = new Point(longitude, latitude);
		Point projectedPoint = (Point) GeometryEngine.project(point, WGS84, EPSG3414);
		return projectedPoint;
	}

	/**
	 * Each tap flips between the two modes. Any other value of compassMode leaves the mode
	 * unchanged.
	 */
	private void setupCompassButton() {
		compassButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (compassMode) {
				case MODE_FIXED:
					setCompassMode(MODE_DRIVEN);
					break;
				case MODE_DRIVEN:
					setCompassMode(MODE_FIXED);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * The popup and all its listeners are built on the first tap and reused afterwards.
	 * filterChanged is cleared on every open, so Done redraws only after a change made during this
	 * opening.
	 */
	private void setupFilterButton() {
		categoryImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				filterChanged = false;
				if (filterPopup == null) {

					filterPopup = new BottomSheetPopup(MapActivity.this, categoryClickListener, R.layout.view_map_popup_catergroy, R.id.FilterBYCategoriesButton);
					doneButton = (Button) filterPopup.getContentView().findViewById(R.id.DoneButton);
					filterButton = (Button) filterPopup.getContentView().findViewById(R.id.FilterBYCategoriesButton);
					showPathCheckBox = (CheckBox) filterPopup.getContentView().findViewById(R.id.map_popup_checkbox);
					// The checkbox label is fixed by categoryType at the first opening. Later
					// changes to categoryType do not relabel it.
					if (categoryType == 2) {
						showPathCheckBox.setText("Show " + getResources().getString(R.string.sparksParks));
					} else if (categoryType == 1 || categoryType == 8)
						showPathCheckBox.setText("Show PCN & Cycling Paths");
					else
						showPathCheckBox.setVisibility(View.GONE);
					categoryListView = (ListView) filterPopup.getContentView().findViewById(R.id.CategoryListView);
					categoryAdapter = new SelectableItemAdapter(MapActivity.this, categories, R.layout.item_categorylistview);
					// An empty selection defaults to row 0, "All", before the adapter marks its
					// checks.
					if (selectedIndices.size() == 0)
						selectedIndices.add(0);
					categoryAdapter.setSelectedPositions(selectedIndices);
					categoryListView.setAdapter(categoryAdapter);
					// Checking the box fetches data that is still missing. The park chain runs for
					// types 7 or 2 while parks is empty, and the PCN chain runs for types 1 or 8
					// while pcnPaths is empty. Both fill their lists asynchronously, and the
					// result shows on the next Done that redraws.
					showPathCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							filterChanged = true;
							if (isChecked) {
								if (parks.size() == 0 && (categoryType == 7 || categoryType == 2)) {
									ParkTask parkCacheTask = new ParkTask();
									parkCacheTask.setUrl(appHelper.getCacheUrl());
									parkCacheTask.setMethod("GET");
									parkCacheTask.addQueryParam("module_name", "cache_module_park");
									AppUtils.prepareRequest(parkCacheTask, self(), appInfo);
									parkCacheTask.start2();
								} else if (pcnPaths.size() == 0 && (categoryType == 1 || categoryType == 8)) {
									PcnTask pcnCacheTask = new PcnTask();
									pcnCacheTask.setUrl(appHelper.getCacheUrl());
									pcnCacheTask.setMethod("GET");
									pcnCacheTask.addQueryParam("module_name", "cache_module_key_pcn");
									AppUtils.prepareRequest(pcnCacheTask, self(), appInfo);
									pcnCacheTask.start2();
								}
							}
						}
					});

					// Rebuilds pathGraphics from items according to the selection and collects the
					// lines to draw into pcnPaths. It then clears the layer and re-adds everything
					// in a fixed order.
					doneButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							filterPopup.dismiss();

							// For type 2, pcnPaths is emptied first, so only the lines chosen
							// below are drawn.
							if (categoryType == 2) {
								pcnPaths.clear();
							}
							if (filterChanged) {
								if (selectedParkIds != null && selectedTagWords != null) {
									pathGraphics.clear();
									// "All" is selected
									if (selectedParkIds.size() == 0 && selectedTagWords.size() == 0) {
										// Row 0 means "All". Type 8 reuses the downloaded POI
										// markers, while the other types rebuild markers from
										// items with createGraphic, plus their ticket lines
										// through drawPathFor.
										if (selectedIndices.get(0).intValue() == 0) {
											if (categoryType == 8) {
												pathGraphics.addAll(poiGraphics);

											} else {
												if (items != null) {
                                                    for (int i = 0; i < items.size(); i++) {
                                                        Store park = items.get(i);
                                                        drawPathFor(park);
                                                        pathGraphics.add(createGraphic(park, null));
                                                    }
												}
											}

										}
										// "None" is selected
										else if (selectedIndices.get(0).intValue() == 1) {
											// For type 8, row 1 is "None". The layer is cleared
											// here, and pathGraphics stays empty because it was
											// cleared above.
											graphicsLayer.removeAll();
										}
										if (pcnLines != null) {
											pcnPaths.addAll(pcnLines);
										}
									} else if (selectedParkIds.size() != 0 || selectedTagWords.size() != 0) {
                                        if (items != null) {
                                            for (int i = 0; i < items.size(); i++) {
                                                Store park = items.get(i);
                                                // Type 7 matches getDistance() against the selected
                                                // integer codes. Type 1 matches getPhone() against
                                                // each selected word prefixed with "NParks ". Type 8
                                                // matches the tag_word of the POI marker at the same
                                                // index i, which relies on poiGraphics being in the
                                                // same order as items.
                                                if (categoryType == 7) {
                                                    for (int id = 0; id < selectedParkIds.size(); id++) {
                                                        if (park.getDistance() == selectedParkIds.get(id).intValue()) {
                                                            drawPathFor(park);
                                                            pathGraphics.add(createGraphic(park, null));
                                                        }
                                                    }
                                                } else if (categoryType == 1) {
                                                    for (int idx = 0; idx < selectedTagWords.size(); idx++) {
                                                        if (park.getPhone().equals("NParks " + selectedTagWords.get(idx))) {

                                                            drawPathFor(park);
                                                            pathGraphics.add(createGraphic(park, null));
                                                        }
                                                    }
                                                } else if (categoryType == 8) {
                                                    for (int idx = 0; idx < selectedTagWords.size(); idx++) {
                                                        if (poiGraphics.size() > i) {
                                                            if (poiGraphics.get(i).getAttributes().get("tag_word").equals("N" + selectedTagWords.get(idx))) {
                                                                drawPathFor(park);
                                                                pathGraphics.add(poiGraphics.get(i));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

										// Only the lines whose type equals one of the selected tag
										// words are kept.
										if (pcnLines != null) {
											for (Polygon2 pcnLine : pcnLines) {
												for (int idx = 0; idx < selectedTagWords.size(); idx++) {
													if (pcnLine.getType().equals(selectedTagWords.get(idx)))
														pcnPaths.add(pcnLine);
												}
											}
										}
									}

									// Re-adding order: the single graphic for type 8, then lines
									// (type 1 with the box checked, types 2 and 8), then park pins
									// (types 7 or 2 with the box checked), then pathGraphics.
									// Lines drawn at 520 also enter pathGraphics, so they are
									// added a second time by the loop.
									graphicsLayer.removeAll();
									if (categoryType == 8)
										graphicsLayer.addGraphic(singleGraphic);
									if ((categoryType == 1 && showPathCheckBox.isChecked()) || categoryType == 2 || categoryType == 8) {
										drawPathLines(pcnPaths);

									}
									if ((categoryType == 7 || categoryType == 2) && showPathCheckBox.isChecked())
										pathGraphics.addAll(categoryGraphics);

									if (pathGraphics.size() > 0) {
										for (Graphic g : pathGraphics)
											graphicsLayer.addGraphic(g);
									}

									// removeAll also dropped the location markers, so
									// refreshMarkers puts them back.
									refreshMarkers(true);
								}
							}

						}
					});

					filterButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							filterPopup.dismiss();

						}
					});

					// A row toggles according to whether its check image is visible. A checked row
					// 0 cannot be unchecked directly. For type 8, row 1 immediately shows its
					// check again. Unchecking the last selected row falls back to "All" and clears
					// the stored codes and words.
					categoryListView.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							ImageView checkImageView = (ImageView) view.findViewById(R.id.image);
							if (checkImageView.isShown()) {
								if (position != 0) {
									checkImageView.setVisibility(View.GONE);
									if (categoryType == 7)
										selectedParkIds.remove((Integer) Integer.parseInt(categories.get(position).getCode()));

									if (categoryType == 1)
										selectedTagWords.remove(categories.get(position).provideUrl());
									if (categoryType == 2)
										selectedTagWords.remove(categories.get(position).provideUrl());
									if (categoryType == 8) {
										if (position != 1)
											selectedTagWords.remove(categories.get(position).provideUrl());
										else
											checkImageView.setVisibility(View.VISIBLE);

									}
									selectedIndices.remove((Integer) position);

									filterChanged = true;
									if (selectedIndices.size() == 0) {
										selectedIndices.add(0);
										selectedParkIds.clear();
										selectedTagWords.clear();
									}
								}
							} else {
								checkImageView.setVisibility(View.VISIBLE);
								// Choosing "All", or "None" for type 8, replaces the whole
								// selection with that single row.
								if (position == 0) {
									selectedParkIds.clear();
									selectedTagWords.clear();
									selectedIndices.clear();
									selectedIndices.add(position);
									filterChanged = true;
								} else if (position == 1 && categoryType == 8) {
									selectedParkIds.clear();
									selectedTagWords.clear();
									selectedIndices.clear();
									selectedIndices.add(position);
									filterChanged = true;
								} else {
									// Other rows add their code or word only if it is not already
									// present, which avoids duplicates, and they drop "All" (and
									// "None" for type 8). Types 7 and 1/2 also clear the other
									// kind of selection list.
									if (categoryType == 8) {
										if (!selectedTagWords.contains(categories.get(position).provideUrl())) {
											selectedTagWords.add(categories.get(position).provideUrl());
											selectedIndices.add(position);
											selectedIndices.remove((Integer) 0);
											selectedIndices.remove((Integer) 1);
											filterChanged = true;
										}

									} else if (categoryType == 7) {
										if (!selectedParkIds.contains((Integer) Integer.parseInt(categories.get(position).getCode()))) {
											selectedParkIds.add(Integer.parseInt(categories.get(position).getCode()));
											selectedIndices.add(position);
											selectedIndices.remove((Integer) 0);
											filterChanged = true;
										}
										selectedTagWords.clear();

									} else if (categoryType == 1) {
										if (!selectedTagWords.contains(categories.get(position).provideUrl())) {
											selectedTagWords.add(categories.get(position).provideUrl());
											selectedIndices.add(position);
											selectedIndices.remove((Integer) 0);
											filterChanged = true;
										}
										selectedParkIds.clear();
									} else if (categoryType == 2) {
										if (!selectedTagWords.contains(categories.get(position).provideUrl())) {
											selectedTagWords.add(categories.get(position).provideUrl());
											selectedIndices.add(position);
											selectedIndices.remove((Integer) 0);
											filterChanged = true;
										}
										selectedParkIds.clear();
									}
								}
								categoryAdapter.setSelectedPositions(selectedIndices);
							}
							categoryListView.invalidate();
							categoryAdapter.notifyDataSetChanged();
						}
					});

				}

				filterPopup.showAtLocation(findViewById(R.id.mainArcgisMapContainer), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});

	}

	/**
	 * Passed to BottomSheetPopup as its click listener. Any click it receives only closes the
	 * popup.
	 */
	private OnClickListener categoryClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			filterPopup.dismiss();

			switch (v.getId()) {
			}
		}
	};

	/**
	 * Builds a new MapView with the tiled base layer and the shared graphics layer. The view is
	 * inserted at index 0 of the container, so the overlay views declared in the layout stay on
	 * top of it. The two resolution bounds limit how far the user can zoom, and the status
	 * listener runs this method again after a failed load.
	 */
	private void setupMap() {
		mapView = new MapView(this);
		mapView.addLayer(new ArcGISTiledMapServiceLayer("http://www.onemap.sg/ArcGIS/rest/services/BASEMAP/MapServer"));

		mapContainer.addView(mapView, 0);

		// The start centre comes from a fixed coordinate, which is projected like every marker.
		centerPoint = projectPoint(1.352083, 103.819836);

		mapView.addLayer(graphicsLayer);

		mapView.setMinResolution(0.2984505969011938);
		mapView.setMaxResolution(19.109304885276437);

		mapView.setOnStatusChangedListener(new OnStatusChangedListener() {

			private static final long serialVersionUID = 1L;

			@Override
			public void onStatusChanged(Object source, STATUS status) {
				// Map-dependent setup waits for INITIALIZED. The order of steps decides the final
				// view: first zoom to the start centre, then fit to the queued markers, then zoom
				// to the single marker if one exists. The location markers and the static point
				// are added after these steps.
				if (source == mapView && status == OnStatusChangedListener.STATUS.INITIALIZED) {
					orientationHelper.requestLocation();
					orientationHelper.setCallback(MapActivity.this);

					mapView.zoomToResolution(centerPoint, 19.109304885276437);
					if (pathGraphics.size() > 0) {

                        MultiPoint multiPoint = new MultiPoint();

                        for(Graphic g : pathGraphics) {
                            graphicsLayer.addGraphic(g);
                            if(g.getGeometry() instanceof Point){

                                // Consecutive entries that are the very same Point object are
                                // added only once.
                                if(lastPoint != (Point)g.getGeometry())
                                    multiPoint.add((Point) g.getGeometry());
                                lastPoint = (Point) g.getGeometry();
                            }
                        }

                        // Fits the view to the collected marker points, with a padding of 10.
                        mapView.setExtent(multiPoint,10);
					}

					if (singleGraphic != null) {
						graphicsLayer.addGraphic(singleGraphic);
						mapView.zoomToResolution((Point) singleGraphic.getGeometry(), 19.109304885276437);
					}

					refreshMarkers(true);

					if (staticPointGraphic != null) {
						staticPointGraphicId = graphicsLayer.addGraphic(staticPointGraphic);
					}

					setCompassMode(MODE_FIXED);
				} else if (source == mapView) {
					// On the first failure, the old view is detached, its listener cleared and its
					// layers removed before setupMap builds a fresh one. Any later failure only
					// shows the toast.
					if (status == OnStatusChangedListener.STATUS.LAYER_LOADING_FAILED || status == OnStatusChangedListener.STATUS.INITIALIZATION_FAILED) {

						// retry once with a fresh map view
						if (!retryAttempted) {
							retryAttempted = true;
							if (mapView != null && mapContainer.indexOfChild(mapView) != -1) {
								mapContainer.removeView(mapView);
								mapView.setOnStatusChangedListener(null);
								mapView.removeAll();
								mapView = null;
							}
							setupMap();
						} else {
							Toast.makeText(self(), failMessage, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});

		mapView.setOnSingleTapListener(new OnSingleTapListener() {
			private static final long serialVersionUID = 9164793103070992884L;

			@Override
			public void onSingleTap(float x, float y) {
				// Collects graphics within 25 pixels of the tap. Hiding the callout first means a
				// tap on empty map simply closes any open callout.
				int[] graphicIds = graphicsLayer.getGraphicIDs(x, y, 25);

				Callout callout = mapView.getCallout();
				callout.animatedHide();
				callout.setOffset(0, 50);

				// Only the first graphic that is not a location marker gets a callout, because of
				// the break at the end of the loop.
				for (final int ID : graphicIds) {
					// skip the own location markers
					if (ID == locationGraphicId || ID == accuracyGraphicId) {
						continue;
					}

					Graphic g = graphicsLayer.getGraphic(ID);
					final Map<String, Object> attributes = g.getAttributes();
					View view = LayoutInflater.from(MapActivity.this).inflate(R.layout.view_map_pop, null);
					TextView textView = (TextView) view.findViewById(R.id.text);
					textView.setMaxLines(10);
					textView.setMaxWidth(500);
					if (attributes != null && attributes.get("name") != null) {
						String name = attributes.get("name").toString();
                        if(attributes.get("display_name") != null){
                            name = attributes.get("display_name").toString();

                        }
						textView.setText(name);
					}
					// Only graphics with both a name and an id open a detail screen. These come
					// from createGraphic, which always also sets "type", so the Integer cast of
					// "type" has a value.
					if (ID != staticPointGraphicId) {
						textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_arrow, 0);
						textView.setBackgroundResource(R.drawable.ad_selectable_background);
						if (attributes != null && attributes.get("name") != null && attributes.get("id") != null) {
							final int id = (Integer) attributes.get("id");
                            final int type = (Integer) attributes.get("type");
							final String name = (attributes.get("name")).toString();
							textView.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {

									openDetail(id, type, name, attributes);
								}
							});
						}
					}
					callout.setMaxHeight(2000);
					callout.setMaxWidth(2000);
					callout.refresh();
					if (g.getGeometry() instanceof Point) {
						callout.animatedShow((Point) g.getGeometry(), view);
					}

					break;
				}
			}
		});
	}

	/**
	 * Chooses the target screen by marker type. For types 1, 2, 4, 5, 8 and 9, a matching
	 * fromStatus sends the user to DirectionActivity with the coordinates as strings instead. Type
	 * 7 sends the id as a String and all other types send it as an int. Unlisted types start
	 * nothing.
	 */
	public void openDetail(int id, int type, String name, Map<String, Object> attributes) {

		Intent intent = null;
		switch (type) {
		case 1:
			if (fromStatus.equals("park_info")) {
				intent = new Intent(MapActivity.this, DirectionActivity.class);
				intent.putExtra("latitude", "" + attributes.get("latitude"));
				intent.putExtra("longitude", "" + attributes.get("longitude"));
			} else
				intent = new Intent(MapActivity.this, ParkDetailActivity.class);
			break;
		case 2:
			if (fromStatus.equals("pcn_info")) {
				intent = new Intent(MapActivity.this, DirectionActivity.class);
				intent.putExtra("latitude", "" + attributes.get("latitude"));
				intent.putExtra("longitude", "" + attributes.get("longitude"));
			} else
				intent = new Intent(MapActivity.this, PCNDetailsActivity.class);
			break;
		case 3:
			intent = new Intent(MapActivity.this, MobTrailDetailsActivity.class);
			break;
		case 4:
			if (fromStatus.equals("place_info")) {
				intent = new Intent(MapActivity.this, DirectionActivity.class);
				intent.putExtra("latitude", "" + attributes.get("latitude"));
				intent.putExtra("longitude", "" + attributes.get("longitude"));
			} else {
				intent = new Intent(MapActivity.this, MobTrailPointDetailsActivity.class);
				// Type 4 rebuilds a Place from the stored coordinates and computes its distance
				// from the current location before passing it as a one-element list.
				double latitude = Double.parseDouble(attributes.get("latitude").toString());
				double longitude = Double.parseDouble(attributes.get("longitude").toString());
				Place place = new Place(id, name, latitude, longitude, Place.UNSET);
				place.computeDistance(orientationHelper.getLatitude(), orientationHelper.getLongitude());

				ArrayList<Place> list = new ArrayList<Place>();
				list.add(place);

				intent.putExtra("source", 0);
				intent.putParcelableArrayListExtra("list", list);
			}
			break;
		case 5:
			if (fromStatus.equals("place_info")) {
				intent = new Intent(MapActivity.this, DirectionActivity.class);
				intent.putExtra("latitude", "" + attributes.get("latitude"));
				intent.putExtra("longitude", "" + attributes.get("longitude"));
			} else {
				intent = new Intent(MapActivity.this, POIDetailsActivity.class);
				intent.putExtra("term", "Nparks");
			}
			break;
        case 6:
            intent = new Intent(this, DirectionActivity.class);
            intent.putExtra("latitude", attributes.get("latitude").toString());
            intent.putExtra("longitude", attributes.get("longitude").toString());
            break;
		case 7:
			intent = new Intent(MapActivity.this, EventsDetailsActivity.class);
			break;
		case 8:
			if (fromStatus.equals("place_info")) {
				intent = new Intent(MapActivity.this, DirectionActivity.class);
				intent.putExtra("latitude", "" + attributes.get("latitude"));
				intent.putExtra("longitude", "" + attributes.get("longitude"));
			} else {
				intent = new Intent(MapActivity.this, POIDetailsActivity.class);
			}
			break;
		case 9:
			if (fromStatus.equals("place_info")) {
				intent = new Intent(MapActivity.this, DirectionActivity.class);
				intent.putExtra("latitude", "" + attributes.get("latitude"));
				intent.putExtra("longitude", "" + attributes.get("longitude"));
			} else {
				intent = new Intent(MapActivity.this, HeritageTreeDetailsActivity.class);
				intent.putExtra("term", "Nparks");
			}
			break;
		default:
			break;
		}

		if (intent != null) {
			if (type == 7)
				intent.putExtra("id", "" + id);
			else
				intent.putExtra("id", id);
			intent.putExtra("name", name);
			startActivity(intent);
		}
	}


	/**
	 * Location updates redraw the markers only in fixed mode, without zooming. In driven mode they
	 * do not move the markers.
	 */
	@Override
	public void onLocationUpdate(Location location) {
		if (compassMode == MODE_FIXED) {
			Log.d("location", location.toString());
			refreshMarkers(false);
		}
	}

    /**
     * Only type-2 stores with a non-empty ticket list have lines drawn; getTickets is used as the
     * list of lines.
     */
    public void drawPathFor(Store park) {

        if (park.getRating() == 2 && park.getTickets().size() > 0) {
            drawPathLines(park.getTickets());
        }
    }

	/**
	 * Replaces the location dot and accuracy circle. When no fix exists, getLastLocation gives
	 * null, the resulting NullPointerException is caught, and nothing is drawn. The circle radius
	 * is the accuracy truncated to an int, so 12.7 becomes 12.
	 */
	public void refreshMarkers(boolean zoom) {
		clearLocationMarkers();

		SimpleMarkerSymbol.STYLE style = SimpleMarkerSymbol.STYLE.CIRCLE;
		SimpleMarkerSymbol pinSymbol = new SimpleMarkerSymbol(Color.BLUE, 20, style);

		Location location = orientationHelper.getLastLocation();
		Point point = null;
		SimpleFillSymbol fillSymbol = null;
		try {
			int circleRadius = (int) location.getAccuracy();
			fillSymbol = new SimpleFillSymbol(getResources().getColor(R.color.transparent_map));
			Polygon p1 = new Polygon();
			point = projectPoint(location.getLatitude(), location.getLongitude());
			Point point2 = null;

			// accuracy circle approximated by 40 segments
			for (int i = 0; i <= 40; i++) {
				// Steps of 9 degrees give 41 vertices. For example, i = 10 is 90 degrees, which
				// puts the vertex at (x, y + r), and i = 40 reaches 360 degrees, which returns to
				// the start and closes the ring.
				double degEdge = (360.0 / 40) * i;
				double radianEdge = degEdge * Math.PI / 180.0;

				double edx = point.getX() + (circleRadius * Math.cos(radianEdge));
				double edy = point.getY() + (circleRadius * Math.sin(radianEdge));

				Point point1 = new Point(edx, edy);

				if (i == 0) {
					p1.startPath(point1);
				} else {
					p1.lineTo(point1);
					point1 = point2;
				}
				point2 = point1;
			}
			p1.lineTo(point2);

			if (graphicsLayer != null) {
				Graphic accuracyGraphic = new Graphic(p1, fillSymbol);
				accuracyGraphicId = graphicsLayer.addGraphic(accuracyGraphic);

				Graphic locationGraphic = new Graphic(point, pinSymbol);
				locationGraphicId = graphicsLayer.addGraphic(locationGraphic);
			}
		} catch (NullPointerException n) {
			n.printStackTrace();
		}

		if (zoom) {
			// With zoom set, the single marker, the point markers in pathGraphics and the location
			// are gathered into one MultiPoint. Non-point geometries are skipped.
			MultiPoint multiPoint = new MultiPoint();
			if (singleGraphic != null) {
				multiPoint.add((Point) singleGraphic.getGeometry());
			}
			try {
				if (pathGraphics.size() > 0) {
					for (Graphic g : pathGraphics) {
						if(g.getGeometry() instanceof Point)
                        			multiPoint.add((Point) g.getGeometry());
					}
				}
			} catch (Exception ex) {

			}

			if (point != null) {
				multiPoint.add(point);
			}
		}
	}

	/**
	 * IDs of 0 or less are treated as "nothing to remove".
	 */
	public void clearLocationMarkers() {
		if (accuracyGraphicId > 0) {
			graphicsLayer.removeGraphic(accuracyGraphicId);
		}
		if (locationGraphicId > 0) {
			graphicsLayer.removeGraphic(locationGraphicId);
		}
	}

	/**
	 * Pausing the map and unregistering the compass stops map work and sensor callbacks while the
	 * activity is hidden. onResume reverses both.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.pause();
		}
		stopSensor();

	}

	/**
	 * Uses values[0] as the heading in degrees. The compass icon is rotated by minus the heading
	 * around its centre on every event. In driven mode with a fix, the map is rotated only when
	 * the heading moved by more than 3 degrees, e.g. from 10 to 14 but not from 10 to 12. Since
	 * lastHeading updates on every event, each reading is compared with the previous reading, not
	 * with the last rotation applied.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		final float TOLERANCE = 3f;
		final float heading = event.values[0] % 360;
		Matrix matrix = new Matrix();
		matrix.postRotate((float) -heading, compassButton.getMeasuredWidth() / 2, compassButton.getMeasuredHeight() / 2);
		compassButton.setImageMatrix(matrix);
		if (compassMode == MODE_DRIVEN && mapView != null) {
			Location loc = orientationHelper.getLastLocation();
			if (loc != null) {
				if (lastHeading != heading) {
					if (Math.abs(lastHeading - heading) > TOLERANCE) {
						Point point = projectPoint(loc.getLatitude(), loc.getLongitude());
						mapView.setRotationAngle((double) heading);
					}
				}
			}
		}

		lastHeading = heading;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mapView != null) {
			mapView.unpause();
		}
		startSensor();
	}

	/**
	 * Picasso's get() blocks, so the download runs on its own thread, at 100x100. The graphic is
	 * added to the layer, poiGraphics and pathGraphics, and the handler then counts the load
	 * against items.size(), doing a zoomed refresh when all loads have arrived. A download that
	 * throws IOException sends no message and is never counted.
	 */
	public void loadPinAsync(final Store store) {
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message message) {
				loadedCount++;
				if (loadedCount == items.size()) {
					if (pathGraphics.size() > 0) {
						refreshMarkers(true);
					}
					loadedCount = 0;
				}

			}
		};

		Thread pinLoaderThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Bitmap bitmap = Picasso.with(MapActivity.this).load(store.getAddress().replace("/d/", "/p/"))
							.resize(100, 100).get();
					// Each download overwrites defaultPinDrawable. A rating-9 store uses the
					// bitmap passed here, so the first heritage download becomes the shared
					// heritage symbol.
					defaultPinDrawable = new BitmapDrawable(bitmap);
					pinDrawables.add(new BitmapDrawable(bitmap));
					Graphic g = createGraphic(store, new BitmapDrawable(bitmap));
					if (g != null) {
						graphicsLayer.addGraphic(g);
						poiGraphics.add(g);
						pathGraphics.add(g);
					}
					Message message = Message.obtain();
					handler.sendMessage(message);
				} catch (IOException e1) {
					e1.printStackTrace();
				}

			}
		});
		pinLoaderThread.start();
	}

	/**
	 * setupMap runs before any graphics are built. Graphics created afterwards go into
	 * pathGraphics or singleGraphic, and the INITIALIZED callback adds them once the map is ready.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		ArcGISRuntime.setClientId(getResources().getString(R.string.arcgis_id));

		// A missing extra becomes "", which turns off type filtering of the asset lines.
		cyclingType = getIntent().getStringExtra("CyclingType");

		if (cyclingType == null)
			cyclingType = "";
		sensorManager2 = (SensorManager) getSystemService(SENSOR_SERVICE);
		// TYPE_ORIENTATION may be absent on a device, and startSensor checks for that.
		compassSensor = sensorManager2.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		imageLoader = new ImageLoader(BitmapFactory.decodeResource(getResources(), R.drawable.ic_park_list_placeholder));
		redPointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_red_point);
		locationBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icn_location_blue);
		// Markers use the bitmaps scaled to 70x70 for the location icon and 60x60 for the red
		// point and tree.
		locationBitmap = scaleBitmap(locationBitmap, 70, 70);
		redPointBitmap = scaleBitmap(redPointBitmap, 60, 60);

        heritageTreeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nparks_heritage_tree);
        heritageTreeBitmap = scaleBitmap(heritageTreeBitmap, 60, 60);
		isCategory = getIntent().getBooleanExtra("isCategory", false);
		if (isCategory) {
			categoryImageView.setVisibility(View.VISIBLE);
		} else {
			categoryImageView.setVisibility(View.GONE);
		}

		if (getIntent().getParcelableArrayListExtra("CategoriesList") != null) {
			categories = getIntent().getParcelableArrayListExtra("CategoriesList");
			// "All" is inserted at position 0 so that list positions match selectedIndices, where
			// 0 stands for "All".
			categories.add(0, new Reward("All", null, null));
		}

		setupMap();
		boolean isHOmeMap = getIntent().getBooleanExtra("IsHomeMap", false);

		fromPage = getIntent().getStringExtra("from");
		fromStatus = getIntent().getStringExtra("from_status");
		if (fromPage == null)
			fromPage = "";
		if (fromStatus == null)
			fromStatus = "";
		// On the home map, "from" picks exactly one chain: heritage trees, parks, PCN lines (which
		// sets categoryType 2 first) or events. An unrecognised value starts nothing.
		if (isHOmeMap) {
            if (fromPage.equals("Heritage Tree")) {
                HeritageCacheTask heritageCacheTask = new HeritageCacheTask();
                heritageCacheTask.setUrl(appHelper.getCacheUrl());
                heritageCacheTask.setMethod("GET");
                heritageCacheTask.addQueryParam("module_name", "cache_module_all_heritage_trees");
                AppUtils.prepareRequest(heritageCacheTask, self(), appInfo);
                heritageCacheTask.start2();
            }
			else if (fromPage.equals("Park")) {
				ParkTask parkCacheTask = new ParkTask();
				parkCacheTask.setUrl(appHelper.getCacheUrl());
				parkCacheTask.setMethod("GET");
				parkCacheTask.addQueryParam("module_name", "cache_module_park");
				AppUtils.prepareRequest(parkCacheTask, self(), appInfo);
				parkCacheTask.start2();
			} else if (fromPage.equals("PCN")) {
				categoryType = 2;
				PcnTask pcnCacheTask = new PcnTask();
				pcnCacheTask.setUrl(appHelper.getCacheUrl());
				pcnCacheTask.setMethod("GET");
				pcnCacheTask.addQueryParam("module_name", "cache_module_key_pcn");
				AppUtils.prepareRequest(pcnCacheTask, self(), appInfo);
				pcnCacheTask.start2();
			} else if (fromPage.equals("Event")) {
				eventsTask = new EventsTask();
				eventsTask.setUrl(appHelper.getEventsUrl());
				AppUtils.prepareRequest(eventsTask, self(), appInfo);
				eventsTask.start2();
			}

		} else {
			if (getIntent().getParcelableExtra("single") != null) {
				// A single store is kept in singleGraphic instead of pathGraphics. It is added and
				// zoomed to when the map initialises.
				Store status = getIntent().getParcelableExtra("single");

                drawPathFor(status);
				singleGraphic = createGraphic(status , null);
			}else if (getIntent().getParcelableArrayListExtra("multi") != null) {
                items = getIntent().getParcelableArrayListExtra("multi");
                if( items.size() > 0)
                    categoryType = items.get(0).getRating();

                // Stores whose createGraphic result is null get no marker. Their ticket lines are
                // still drawn.
                for (Store s : items) {
                    drawPathFor(s);
                    Graphic g = createGraphic(s, null);
                    if (g != null)
                        pathGraphics.add(g);
                }
            }
            else if (getIntent().getParcelableArrayListExtra("map_multi_line") != null) {
                pcnLines = getIntent().getParcelableArrayListExtra("map_multi_line");
                drawPathLines(pcnLines);
                categoryType = 2;
            }

            if (getIntent().getBundleExtra("map_static_point") != null) {
                Bundle bundle = getIntent().getBundleExtra("map_static_point");
                // The static pin needs all three keys. If either coordinate does not parse as a
                // double, the pin is skipped.
                if (bundle.containsKey("value") && bundle.containsKey("latitude") && bundle.containsKey("longitude")) {
                    String latitude = bundle.getString("latitude");
                    String longitude = bundle.getString("longitude");
                    try {
                        double lat = Double.parseDouble(latitude);
                        double lng = Double.parseDouble(longitude);
                        staticPointGraphic = createStaticGraphic(bundle.getString("value"), lat, lng);

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }

			if (getIntent().getParcelableExtra("single") != null) {
				Store status = getIntent().getParcelableExtra("single");
				// For a single store of rating 1, four filter rows are appended in a fixed order,
				// so "None" sits at position 1, which the type-8 filter logic relies on. Then
				// every point of interest for that store is requested, with a limit of 99999.
				if (status.getRating() == 1) {
					categories.add(new Reward(getString(R.string.sparksAll), null, null));
					categories.add(new Reward(getString(R.string.sparksNone), null, null));
					categories.add(new Reward(getString(R.string.sparksParksLifestyle), null, null));
					categories.add(new Reward(getString(R.string.sparksParksAmenities), null, null));

					PoiTask poiTask = new PoiTask();
					poiTask.setUrl(appHelper.getSearchUrl());
					poiTask.addQueryParam("near", getCoordinates());
					poiTask.addQueryParam("park", status.getName());
					poiTask.addIntParam("limit", 99999);
					poiTask.addIntParam("page", 1);
					poiTask.addIntParam("tag_type", 1);
					AppUtils.prepareRequest(poiTask, self(), appInfo);
					poiTask.start2();

					categoryType = 8;
				}
			}
		}
		setupCompassButton();
		setupFilterButton();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Builds a park pin on a worker thread into categoryGraphics. These pins appear only when the
	 * filter checkbox adds them on Done. super.run() does nothing here, because the thread has no
	 * Runnable.
	 */
	public class PinThread extends Thread {
		private Store pin;

		public PinThread(Store pin) {
			this.pin = pin;
		}

		@Override
		public void run() {
			Graphic graphic = createGraphic(pin, null);
			categoryGraphics.add(graphic);

			super.run();
		}

	}

	/**
	 * Builds one marker on a worker thread and hands it to the handler. Being a field, the handler
	 * binds to the looper of the thread that constructs GraphicThread, which is the main thread in
	 * every caller shown.
	 */
	public class GraphicThread extends Thread {
		private Store pin;
		private Drawable icon;

		public GraphicThread(Store pin, Drawable icon) {
			this.pin = pin;
			this.icon = icon;

		}

		@Override
		public void run() {
			Graphic graphic = createGraphic(pin, icon);

			Message message = Message.obtain();
			message.obj = graphic;
			handler.sendMessage(message);
			super.run();
		}

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// The marker is added to pathGraphics and the layer, and the load is counted. For
				// example, with 5 items the fifth message triggers a zoomed refresh and resets the
				// count to 0.
				Graphic graphic = (Graphic) message.obj;
				pathGraphics.add(graphic);
				graphicsLayer.addGraphic(graphic);
				loadedCount++;
				if (loadedCount == items.size()) {
					if (pathGraphics.size() > 0) {
						refreshMarkers(true);
					}
					loadedCount = 0;
				}
			}
		};
	}

	/**
	 * Asks for the heritage module flag. If it differs from the stored flag, HeritageTreeTask
	 * fetches the full list. Otherwise, stores are rebuilt from the saved JSON and passed to
	 * loadIconsAsync. While loading is true, the dialog stays open for loadIconsAsync's handler to
	 * dismiss.
	 */
	private class HeritageCacheTask extends HttpRequestTask {

		public HeritageCacheTask() {
		}

		@Override
		protected void onPreExecute() {

			progressDialog = ProgressDialog.show(MapActivity.this, "operation", "wait a moment..");
		}

		@Override
		protected void onResponse(ApiResponse response) {
			boolean loading = false;
			if (response != null) {
				JSONObject json = response.getBody();
				if (response.getStatusCode() == 200) {
					try {
						String flag = json.getString("results");
						serverFlag = flag;
						SharedPreferences sharedPrefPCn = getSharedPreferences("cache_module_all_heritage_trees", Context.MODE_PRIVATE);
						String cachedFlag = sharedPrefPCn.getString("flag", "");
						if (!cachedFlag.equals(flag)) {
							HeritageTreeTask pcnTask = new HeritageTreeTask();
							pcnTask.setUrl(appHelper.getSearchUrl());
							AppUtils.prepareRequest(pcnTask, self(), appInfo);
							pcnTask.addQueryParam("near", getCoordinates());
							pcnTask.addQueryParam("limit", "99999");
							pcnTask.addIntParam("page", 1);
							pcnTask.addQueryParam("term", "Heritage Tree");
							pcnTask.addQueryParam("tag_type", String.valueOf(1));
							pcnTask.addQueryParam("main_tag_word", "Heritage Tree");
							pcnTask.start2();
							loading = true;

						} else {
							String pcnData = getSharedPreferences("HERITAGETREE_DATA", Context.MODE_PRIVATE).getString("HERITAGETREE_DATA", "");
							if (!pcnData.equals("")) {
								JSONArray array = new JSONArray(pcnData);

								ArrayList<Store> items = new ArrayList<Store>();
								for (int i = 0; i < array.length(); i++) {
									JSONObject jsonstatus = array.optJSONObject(i);
									if (jsonstatus != null) {

										// Rating 9 makes createGraphic use the heritage symbol.
										// The address field carries the icon URL that
										// loadIconsAsync downloads.
										Store status = new Store(jsonstatus.getInt("id"), jsonstatus.getString("name"), 9,jsonstatus.getDouble("latitude"), jsonstatus.getDouble("longitude"));
										status.setAddress(jsonstatus.getString("icon_on_map"));

										items.add(status);
                                        MapActivity.this.items.add(status);
									}
								}
                                loading = items.size() > 0;
                                if (items.size() > 0)
                                    loadIconsAsync(items);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			}
			if (!loading)
				progressDialog.dismiss();

		}

		@Override
		protected void onPostExecute(Object result) {
			ApiResponse response = (ApiResponse) result;
			onResponse(response);
		}

	}

	/**
	 * The flag is saved only after the results array has been committed. A failed write therefore
	 * keeps the old flag, and the next visit fetches again. The parsed stores go to
	 * loadIconsAsync, which also closes the dialog left open by HeritageCacheTask.
	 */
	private class HeritageTreeTask extends HttpRequestTask {

		public HeritageTreeTask() {
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onResponse(ApiResponse response) {
			if (response != null) {

				JSONObject json = response.getBody();
				if (response.getStatusCode() == 200) {
					try {
						JSONArray array = json.getJSONArray("results");

						SharedPreferences sharedPrefHeritage = getSharedPreferences("HERITAGETREE_DATA", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPrefHeritage.edit();
						String pcnJson = array.toString();

						editor.putString("HERITAGETREE_DATA", pcnJson);
						Boolean result = editor.commit();
						if (result) {
							SharedPreferences sharedPref = getSharedPreferences("cache_module_all_heritage_trees", Context.MODE_PRIVATE);
							SharedPreferences.Editor editorFlag = sharedPref.edit();
							editorFlag.putString("flag", serverFlag);
							editorFlag.commit();
						}
						ArrayList<Store> items = new ArrayList<Store>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonstatus = array.optJSONObject(i);
							if (jsonstatus != null) {

								Store status = new Store(jsonstatus.getInt("id"), jsonstatus.getString("name"), 9,jsonstatus.getDouble("latitude"), jsonstatus.getDouble("longitude"));
								status.setAddress(jsonstatus.getString("icon_on_map"));

								items.add(status);
							}
						}

                        if (items.size() > 0)
                            loadIconsAsync(items);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			}

		}

		@Override
		protected void onPostExecute(Object result) {
			ApiResponse response = (ApiResponse) result;
			onResponse(response);
		}

	}

	/**
	 * Each event becomes a rating-7 store whose extra integer is its category_id. Every event gets
	 * ticket lines (if any), joins items, and gets its marker through a GraphicThread.
	 * categoryType follows the first stored item.
	 */
	private class EventsTask extends HttpRequestTask {

		public EventsTask() {
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(MapActivity.this, "operation", "wait a moment..");
		}

		@Override
		protected void onResponse(ApiResponse response) {
			progressDialog.dismiss();
			if (isCancelled() || response == null)
				return;

			JSONObject json = response.getBody();
			if (response.getStatusCode() == 200) {
				try {
					JSONArray array = json.getJSONArray("results");

					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						Store status = new Store(object.getInt("id"), object.getString("name"), 7, object.getDouble("latitude"), object.getDouble("longitude"),
								Integer.parseInt(object.getString("category_id")), null);

                        drawPathFor(status);
                        items.add(status);
                        GraphicThread graphicThread = new GraphicThread(status, null);
                        graphicThread.start();
                    }
                    if (MapActivity.this.items.size() > 0)
                        categoryType = MapActivity.this.items.get(0).getRating();

                } catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}

		@Override
		protected void onPostExecute(Object result) {
			ApiResponse response = (ApiResponse) result;
			onResponse(response);
		}

	}

	/**
	 * Each result becomes a rating-8 store carrying its tag_word. Entries with the sub tag word
	 * for heritage trees are switched to rating 9. Each store starts its own icon download and
	 * joins items, so loadedCount has a total to reach.
	 */
	private class PoiTask extends HttpRequestTask {

		public PoiTask() {
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(MapActivity.this, "operation", "wait a moment..");
		}

		@Override
		protected void onResponse(ApiResponse response) {
			progressDialog.dismiss();
			if (isCancelled() || response == null)
				return;

			JSONObject json = response.getBody();
			if (response.getStatusCode() == 200) {
				try {
					JSONArray array = json.getJSONArray("results");

					ArrayList<Store> items = new ArrayList<Store>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonstatus = array.optJSONObject(i);
						if (jsonstatus != null) {

							Store status = new Store(jsonstatus.getInt("id"), jsonstatus.getString("name"), 8, jsonstatus.getDouble("latitude"), jsonstatus.getDouble("longitude"),
									jsonstatus.getString("tag_word"));
							status.setAddress(jsonstatus.getString("icon_on_map"));
							if (jsonstatus.getString("sub_tag_word").equals("NParks Heritage Tree")) {
								status.setRating(9);
							}
							items.add(status);
							loadPinAsync(status);
                            MapActivity.this.items.add(status);
                        }
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		@Override
		protected void onPostExecute(Object result) {
			ApiResponse response = (ApiResponse) result;
			onResponse(response);
		}

	}

	/**
	 * Asks for the park module flag. If it is stale, ParkListTask fetches the first page of 10.
	 * Otherwise, parks are rebuilt from the saved PARK_DATA. For the "Park" page, the parks become
	 * visible markers through GraphicThread. Any other non-empty fromPage only prepares PinThread
	 * pins for the filter, and an empty fromPage builds nothing.
	 */
	private class ParkTask extends HttpRequestTask {

		public ParkTask() {
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(MapActivity.this, "operation", "wait a moment..");
		}

		@Override
		protected void onResponse(ApiResponse response) {
			progressDialog.dismiss();
			if (response != null) {
				JSONObject json = response.getBody();
				if (response.getStatusCode() == 200) {
					try {
						String flag = json.getString("results");
						serverFlag = flag;
						SharedPreferences sharedPrefCache = getSharedPreferences("cache_module_park", Context.MODE_PRIVATE);
						String cachedFlag = sharedPrefCache.getString("flag", "");
						if (!cachedFlag.equals(flag)) {
							parkTask = new ParkListTask();
							parkTask.setUrl(appHelper.getParksUrl());
							parkTask.addQueryParam("near", getCoordinates());
							parkTask.addIntParam("limit", 10);
							parkTask.addIntParam("page", 1);
							parkTask.addIntParam("tag_type", 1);

							AppUtils.prepareRequest(parkTask, self(), appInfo);
							parkTask.start2();
						} else {
							String parkData = getSharedPreferences("PARK_DATA", Context.MODE_PRIVATE).getString("PARK_DATA", "");
							if (!parkData.equals("")) {
								JSONArray array = new JSONArray(parkData);
								for (int i = 0; i < array.length(); i++) {
									JSONObject object = array.getJSONObject(i);
									Store status = new Store(object.getInt("id"), object.getString("name"), 1, object.getDouble("latitude"), object.getDouble("longitude"),
											object.getString("tag_word"));
									parks.add(status);
									if (fromPage != null && fromPage.equals("Park")) {
                                        items.add(status);
                                        categoryType = parks.get(0).getRating();
									}
								}

								for (Store park : parks) {
									if (fromPage != null && !fromPage.equals("")) {
										if (fromPage.equals("Park")) {
											GraphicThread graphicThread = new GraphicThread(park, null);
											graphicThread.start();
										}
										else
											new PinThread(park).start();
									}
								}

							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			ApiResponse response = (ApiResponse) result;
			onResponse(response);
		}

	}

	/**
	 * Asks for the PCN module flag. If it is stale, PcnDataTask fetches the data. Otherwise, the
	 * saved lines plus the cycling asset lines are parsed: into pcnLines, which are drawn, for the
	 * "PCN" page, or into pcnPaths, which the filter uses, for any other page.
	 */
	private class PcnTask extends HttpRequestTask {

		public PcnTask() {
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(MapActivity.this, "operation", "wait a moment..");
		}

		@Override
		protected void onResponse(ApiResponse response) {
			progressDialog.dismiss();
			if (response != null) {
				JSONObject json = response.getBody();
				if (response.getStatusCode() == 200) {
					try {
						String flag = json.getString("results");
						serverFlag = flag;
						SharedPreferences sharedPrefPCn = getSharedPreferences("cache_module_key_pcn", Context.MODE_PRIVATE);
						String cachedFlag = sharedPrefPCn.getString("flag", "");
						if (!cachedFlag.equals(flag)) {
							pcnTask = new PcnDataTask();
							pcnTask.setUrl(appHelper.getPcnUrl());
							AppUtils.prepareRequest(pcnTask, self(), appInfo);

							pcnTask.start2();
						} else {
							String pcnData = getSharedPreferences("PCN_DATA", Context.MODE_PRIVATE).getString("PCN_DATA", "");
							if (!pcnData.equals("")) {

								json = new JSONObject(pcnData);

                                JSONArray jsonArray = json.optJSONArray("pcn_line_data");
                                // Assigning cyclingJson here also stops drawPathLines from
                                // appending the asset lines a second time.
                                cyclingJson = new JSONArray(AppUtils.readAsset((Context) MapActivity.this, "jsonCycling.txt"));
                                if (jsonArray != null) {

									for (int i = 0; i < jsonArray.length(); i++) {
										Polygon2 pcnLine = JsonParser.parsePcnLine(jsonArray.optJSONObject(i));
										if (fromPage.equals("PCN")) {
											if (pcnLines == null)
												pcnLines = new ArrayList<Polygon2>();
											pcnLines.add(pcnLine);
										} else
											pcnPaths.add(pcnLine);
									}

                                }
                                if (cyclingJson != null) {
                                    for (int i = 0; i < cyclingJson.length(); i++) {
                                        Polygon2 pcnLine = JsonParser.parsePcnLine(cyclingJson.optJSONObject(i));
                                        if (fromPage.equals("PCN")) {
                                            if (pcnLines == null)
                                                pcnLines = new ArrayList<Polygon2>();
                                            pcnLines.add(pcnLine);
                                        } else
                                            pcnPaths.add(pcnLine);
                                    }
                                }
							}

                            if (fromPage.equals("PCN"))
	                            drawPathLines(pcnLines);
                        }
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			ApiResponse response = (ApiResponse) result;
			onResponse(response);
		}

	}

	/**
	 * Saves the whole response body, and saves the module flag only after that commit succeeds.
	 * The lines are then parsed the same way as in PcnTask. filterChanged is set once server lines
	 * arrive, so the next Done redraws even if nothing else changed.
	 */
	private class PcnDataTask extends HttpRequestTask {

		public PcnDataTask() {
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(MapActivity.this, "operation", "wait a moment..");
		}

		@Override
		protected void onResponse(ApiResponse response) {
			progressDialog.dismiss();
			if (isCancelled() || response == null)
				return;

			JSONObject json = response.getBody();
			if (response.getStatusCode() == 200) {
				SharedPreferences sharedPref = getSharedPreferences("PCN_DATA", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				String pcnJson = json.toString();

				editor.putString("PCN_DATA", pcnJson);
				Boolean result = editor.commit();
				if (result) {
					SharedPreferences sharedPrefCache = getSharedPreferences("cache_module_key_pcn", Context.MODE_PRIVATE);
					SharedPreferences.Editor editorCache = sharedPrefCache.edit();
					editorCache.putString("flag", serverFlag);
					editorCache.commit();
				}

				JSONArray jsonArray = json.optJSONArray("pcn_line_data");
                try {
                    cyclingJson = new JSONArray(AppUtils.readAsset((Context) MapActivity.this, "jsonCycling.txt"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Polygon2 pcnLine = JsonParser.parsePcnLine(jsonArray.optJSONObject(i));
						if (fromPage.equals("PCN")) {
							if (pcnLines == null)
								pcnLines = new ArrayList<Polygon2>();
							pcnLines.add(pcnLine);
						} else
							pcnPaths.add(pcnLine);

					}
					filterChanged = true;

                }
                if (cyclingJson != null) {
                    for (int i = 0; i < cyclingJson.length(); i++) {
                        Polygon2 pcnLine = JsonParser.parsePcnLine(cyclingJson.optJSONObject(i));
                        if (fromPage.equals("PCN")) {
                            if (pcnLines == null)
                                pcnLines = new ArrayList<Polygon2>();
                            pcnLines.add(pcnLine);
                        } else
                            pcnPaths.add(pcnLine);

                    }
                }
			}
			// This runs even when the response was not 200, so lines gathered earlier are still
			// drawn for the "PCN" page.
			if (fromPage.equals("PCN") && pcnLines != null)
				drawPathLines(pcnLines);

		}

		@Override
		protected void onPostExecute(Object result) {
			ApiResponse response = (ApiResponse) result;
			onResponse(response);
		}

	}

	/**
	 * Parses the park list, saves it as PARK_DATA, and saves the flag only after that write
	 * succeeds. Markers are then built exactly as in ParkTask's cached path.
	 */
	private class ParkListTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onResponse(ApiResponse response) {
			if (isCancelled() || response == null)
				return;

			JSONObject json = response.getBody();
			if (response.getStatusCode() == 200) {
				try {
					JSONArray array = json.getJSONArray("results");

					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						Store status = new Store(object.getInt("id"), object.getString("name"), 1, object.getDouble("latitude"), object.getDouble("longitude"),
								object.getString("tag_word"));

						parks.add(status);
						if (fromPage != null && fromPage.equals("Park")) {
                            items.add(status);
							categoryType = parks.get(0).getRating();
						}

					}

                    Boolean result = getSharedPreferences("PARK_DATA", Context.MODE_PRIVATE).edit().putString("PARK_DATA", array.toString()).commit();
                    if (result) {
                        getSharedPreferences("cache_module_park", Context.MODE_PRIVATE).edit().putString("flag", serverFlag).commit();
                    }

                    for (Store park : parks) {
                        if (fromPage != null && !fromPage.equals("")) {
                            if (fromPage.equals("Park")) {
                                GraphicThread graphicThread = new GraphicThread(park, null);
                                graphicThread.start();

                            } else
                                new PinThread(park).start();
                        }
                    }


				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			ApiResponse response = (ApiResponse) result;
			onResponse(response);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports a screen view under a fixed screen name each time the activity starts.
		AppUtils.trackScreen(this, "OneMap View");

	}

	@Override
	public void startSensor() {
		// The rate is given as a sampling period in microseconds: 80000 means one event about
		// every 80 ms. No sensor is registered when the device has no orientation sensor.
		if (sensorManager2 != null && compassSensor != null)
			sensorManager2.registerListener(this, compassSensor, 80000);
	}

	@Override
	public void stopSensor() {
		if (sensorManager2 != null)
			sensorManager2.unregisterListener(this);
	}
}
