/*
 * Drives a report form for dumped waste: the user sets a location, an optional photo, a date,
 * category spinners and free text, then hands a prefilled email to a mail app. The location comes
 * either from the fused location API (tryGPS, then the permission result, onConnected and
 * onLocationChanged, or gpsError after 10 seconds) or from a map screen that ends in setLocation.
 * A photo flows from the gallery or camera through onActivityResult into saveResizedJpeg, which
 * sets the file field that openMail attaches. The locked flag, the processing overlay and the
 * activity's back_locked flag are shared across these flows, and the two plist maps loaded at the
 * end of onCreateView feed every dialog label and the mail text.
 */
package jp.selmetia.app.Selmetia0015;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class SOSDetailFragment extends Fragment implements View.OnTouchListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Host activity, set in onAttach before onCreateView runs; it supplies the container size, the
	 * file name table, modal navigation and the back_locked flag.
	 */
	private MainActivity mainActivity;

	/**
	 * Busy overlay shown during photo processing and location attempts; setLocation, saveError,
	 * gpsError, openMail and a denied location permission hide it again.
	 */
	private FrameLayout processing;

	/**
	 * Both are rebuilt by each tryGPS call, and openMail, gpsError and onDestroy stop updates on
	 * the client before disconnecting it.
	 */
	private LocationRequest mLocationRequest;
	private GoogleApiClient mLocationClient;
	private Location location;
	/**
	 * Coordinates chosen for the report; null until setLocation runs, and openMail then uses the
	 * sos_mail_location2 text instead of numbers.
	 */
	private LatLng latLng;
	/**
	 * MediaStore row created by openCamera for the camera app to write into; onActivityResult
	 * deletes it again when the capture is cancelled.
	 */
	private Uri mPictureUri;
	/**
	 * Resized JPEG to attach; while null, openMail sends a plain-text mail.
	 */
	private File file;

	/**
	 * True only between a connect and the first location update; onLocationChanged clears it, and
	 * the 10-second check in onConnected calls gpsError if it is still set.
	 */
	private boolean notLocationUpdated = false;

	private Spinner spinnerA, spinnerB, spinnerC;
	/**
	 * Spinner indexes kept in fields so they survive a rebuilt view under the retained instance; 0
	 * is always the 未指定 entry, and selectedA picks the lists setSpinners shows.
	 */
	private int selectedA, selectedB, selectedC;
	/**
	 * value5 to value7 carry the free-text answers, value1 to value3 show location, photo status
	 * and date.
	 */
	private EditText value5, value6, value7;
	private TextView value1, value2, value3;

	/**
	 * Kept so openMail and gpsError can cancel the long "acquiring location" toast early.
	 */
	private Toast toast;
	
	/**
	 * Strings from the bundled asset plist, read by saveError and gpsError.
	 */
	private HashMap<String, String> parameters;
	/**
	 * Settings from the plist file named by fileNames "data_parameter": dialog labels, maxpx,
	 * jpegcompression and the mail address, subject and body templates.
	 */
	private HashMap<String, Object> paramDict;

	/**
	 * Tap debounce flag; setLock sets it and clears it 500 ms later, and every button handler
	 * returns early while it is set.
	 */
	private boolean locked = false;
	private HashMap<String, String> fileNames;
	private int width;
	private int height;
	/**
	 * Scale against a 320-pixel-wide design; a 640 px wide container gives 2.0, so a 14 px label
	 * becomes 28 px.
	 */
	private float factor;
	/**
	 * Date shown in value3 as yyyy/MM/dd; kept in a field so a rebuilt view shows the earlier
	 * choice instead of today.
	 */
	private String dateText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment object, and with it the selections, date, photo file and location client,
		// outlives activity recreation; only the view is rebuilt here.
		this.setRetainInstance(true);

		View view = inflater.inflate(R.layout.fragment_sos_detail, container, false);

		// The main container must already be laid out, since a width of 0 would make factor 0 and
		// shrink every scaled size to nothing.
		width = mainActivity.mainContainer.getWidth();
		height = mainActivity.mainContainer.getHeight();
		factor = (float)width / 320.0f;

		TextView titleLabel = view.findViewById(R.id.title_label);
		// getTextSize returns pixels, so the scaled value is set in pixel units to avoid applying
		// display density a second time.
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

		FrameLayout toolbar = view.findViewById(R.id.toolbar);
		// Only the height from the layout params is scaled; the width is passed through unchanged.
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(
				toolbar.getLayoutParams().width,
				(int)(toolbar.getLayoutParams().height * factor)
		));

		TextView key1 = view.findViewById(R.id.key1);
		key1.setTextSize(TypedValue.COMPLEX_UNIT_PX, key1.getTextSize() * factor);
		TextView key2 = view.findViewById(R.id.key2);
		key2.setTextSize(TypedValue.COMPLEX_UNIT_PX, key2.getTextSize() * factor);
		TextView key3 = view.findViewById(R.id.key3);
		key3.setTextSize(TypedValue.COMPLEX_UNIT_PX, key3.getTextSize() * factor);
		TextView key4_a = view.findViewById(R.id.key4_a);
		key4_a.setTextSize(TypedValue.COMPLEX_UNIT_PX, key4_a.getTextSize() * factor);
		TextView key4_b = view.findViewById(R.id.key4_b);
		key4_b.setTextSize(TypedValue.COMPLEX_UNIT_PX, key4_b.getTextSize() * factor);
		TextView key4_c = view.findViewById(R.id.key4_c);
		key4_c.setTextSize(TypedValue.COMPLEX_UNIT_PX, key4_c.getTextSize() * factor);
		spinnerA = view.findViewById(R.id.spinner_a);
		spinnerB = view.findViewById(R.id.spinner_b);
		spinnerC = view.findViewById(R.id.spinner_c);
		//スピナー項目のインスタンス化
		String[] array = {"未指定", "動物の死体（犬、猫など）", "家電（テレビ、冷蔵庫など）", "タイヤ、ホイール", "粗大ごみ", "がれき類、解体ごみ、建築廃材", "枝木、草など", "缶、びん、ペットボトルなど", "その他"};
		//スピナー項目の設定
		ArrayAdapter<String> adapter = new ArrayAdapter<>(mainActivity, R.layout.spinner_item, array);
		//スピナーのリストが選択された時の表示を指定する
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		//アダプターを設定する
		spinnerA.setAdapter(adapter);
		// Restores the category from an earlier view; the adapter has nine entries, so selectedA
		// stays within 0 to 8.
		spinnerA.setSelection(selectedA);
		spinnerA.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Any change of category rebuilds the quantity and method spinners, since their
				// lists depend on it.
				selectedA = parent.getSelectedItemPosition();
				setSpinners();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The B and C spinners get their adapters only inside setSpinners; these listeners just
		// record the index.
		spinnerB.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedB = parent.getSelectedItemPosition();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		spinnerC.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedC = parent.getSelectedItemPosition();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Sets up B and C from the restored selectedA straight away, so their rows are hidden or
		// filled before the first selection callback.
		setSpinners();

		TextView key5 = view.findViewById(R.id.key5);
		key5.setTextSize(TypedValue.COMPLEX_UNIT_PX, key5.getTextSize() * factor);
		TextView key6 = view.findViewById(R.id.key6);
		key6.setTextSize(TypedValue.COMPLEX_UNIT_PX, key6.getTextSize() * factor);
		TextView key7 = view.findViewById(R.id.key7);
		key7.setTextSize(TypedValue.COMPLEX_UNIT_PX, key7.getTextSize() * factor);
		value1 = view.findViewById(R.id.value1);
		value1.setTextSize(TypedValue.COMPLEX_UNIT_PX, value1.getTextSize() * factor);
		value2 = view.findViewById(R.id.value2);
		value2.setTextSize(TypedValue.COMPLEX_UNIT_PX, value2.getTextSize() * factor);
		value3 = view.findViewById(R.id.value3);
		value3.setTextSize(TypedValue.COMPLEX_UNIT_PX, value3.getTextSize() * factor);
		value5 = view.findViewById(R.id.value5);
		value5.setTextSize(TypedValue.COMPLEX_UNIT_PX, value5.getTextSize() * factor);
		value6 = view.findViewById(R.id.value6);
		value6.setTextSize(TypedValue.COMPLEX_UNIT_PX, value6.getTextSize() * factor);
		value7 = view.findViewById(R.id.value7);
		value7.setTextSize(TypedValue.COMPLEX_UNIT_PX, value7.getTextSize() * factor);
		TextView value8 = view.findViewById(R.id.value8);
		value8.setTextSize(TypedValue.COMPLEX_UNIT_PX, value8.getTextSize() * factor);

		Button button1 = view.findViewById(R.id.button1);
		button1.setTextSize(TypedValue.COMPLEX_UNIT_PX, button1.getTextSize() * factor);
		Button button2 = view.findViewById(R.id.button2);
		button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, button2.getTextSize() * factor);
		Button button3 = view.findViewById(R.id.button3);
		button3.setTextSize(TypedValue.COMPLEX_UNIT_PX, button3.getTextSize() * factor);
		LinearLayout sos_view = view.findViewById(R.id.sos_view);
		sos_view.setLayoutParams(new LinearLayout.LayoutParams(
				sos_view.getLayoutParams().width,
				(int)(sos_view.getLayoutParams().height * factor)
		));
		Button sos_button = view.findViewById(R.id.sos_button);
		sos_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, sos_button.getTextSize() * factor);
		sos_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click is dropped during the 500 ms after any other tap, so the mail chooser
				// cannot be opened twice by a double tap.
				if (locked) return;
				setLock();
				tryToOpenMail();
			}
		});

		processing = view.findViewById(R.id.processing_view);

		// latLng is cleared first so it matches the freshly inflated value1; if the fragment in
		// the main container is an SOSFragment that already has coordinates, they prefill the
		// form.
		latLng = null;
		Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentById(mainActivity.mainContainer.getId());
		if (fragment instanceof SOSFragment) {
			SOSFragment sos = (SOSFragment) fragment;
			if (sos.latLng != null) {
				setLocation(sos.latLng);
			}
		}
		Log.e("hoge", "restore?");

		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				if (locked) return;
				setLock();

				//選択肢の作成
				CharSequence[] items = {"現在の位置", "MAPから指定"};
				//AlertDialogの作成
				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
				builder.setTitle("場所の指定");
				//リスト項目をクリックしたときの処理
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 fetches a fix through tryGPS, and item 1 opens the map screen as
						// a modal.
						if (which == 0) {
							tryGPS();
						} else if(which == 1) {
							SOSMapFragment fragment = new SOSMapFragment();
							mainActivity.addModal2(fragment);
						}
					}
				});
				//キャンセルボタン
				builder.setNegativeButton((String) paramDict.get("cancel"), null);
				builder.show();
			}
		});
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				if (locked) return;
				setLock();
				// The previous attachment is dropped as soon as the photo dialog opens, and the
				// field shows it. A new one is set only when saveResizedJpeg succeeds.
				file = null;
				value2.setText("未指定");

				//選択肢の作成
				CharSequence[] items = {"添付する", "撮影する"};
				//AlertDialogの作成
				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
				builder.setTitle("写真の指定");
				//リスト項目をクリックしたときの処理
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The gallery pick uses request code 1 and the camera uses 2;
						// onActivityResult tells them apart by those codes.
						if (which == 0) {
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							startActivityForResult(Intent.createChooser(intent, (String) paramDict.get("sos_alert1_option1")),1);
						} else if(which == 1) {
							// On API 23 and later without storage permission, the request goes out
							// with code 3, and onRequestPermissionsResult calls openCamera once it
							// is granted.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
									&& ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
								requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 3);
							} else {
								openCamera();
							}
						}
					}
				});
				//キャンセルボタン
				builder.setNegativeButton((String) paramDict.get("cancel"), null);
				builder.show();
			}
		});

		// These values are taken once when the view is built and are always the picker's starting
		// date, even after another date was chosen.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH);
		final int day = calendar.get(Calendar.DAY_OF_MONTH);

		if (dateText == null) {
			// Calendar.MONTH counts from 0, so January (0) is written as 01.
			dateText = String.format("%04d/%02d/%02d", year, month + 1, day);
		}
		value3.setText(dateText);

		button3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				if (locked) return;
				setLock();
				DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// The picker also reports months from 0, hence the same +1.
						dateText = String.format("%04d/%02d/%02d", year, month + 1, day);
						value3.setText(dateText);
					}
				};
				DatePickerDialog dpd = new DatePickerDialog(mainActivity, listener, year, month, day);
				dpd.show();
			}
		});

		Button backButton = view.findViewById(R.id.back_button);
		Bitmap bmp
				= BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix matrix = new Matrix();
		//---画像を180度回転クロックワイズ
		matrix.postRotate(180f);
		//---回転した画像をBitmapオブジェクトとして生成
		Bitmap bmpRotated = Bitmap.createBitmap(
				bmp, 0, 0,
				bmp.getWidth(),
				bmp.getHeight(),
				matrix, true);
		//---Bitmapを元にCanvasを作成
		Canvas canvas = new Canvas( bmpRotated );
		// SRC_IN keeps the arrow's alpha shape and fills it with the tint colour.
		canvas.drawColor(mainActivity.getResources().getColor(R.color.tint), PorterDuff.Mode.SRC_IN);
		Drawable backImage = new BitmapDrawable(mainActivity.getResources(),bmpRotated);
		// The icon is drawn at factor/3 of the bitmap size; a 60 px bitmap with factor 1.5 is
		// shown at 30 px.
		backImage.setBounds(0, 0, (int)(bmpRotated.getWidth() * factor / 3), (int)(bmpRotated.getHeight() * factor / 3));
		backButton.setCompoundDrawables(backImage, null, null, null);
		backButton.setLayoutParams(new FrameLayout.LayoutParams(
				(int)(backButton.getLayoutParams().width * factor),
				FrameLayout.LayoutParams.MATCH_PARENT
		));
		backButton.setPadding(
				(int)(backButton.getPaddingLeft() * factor),
				0,
				(int)(backButton.getPaddingRight() * factor),
				0
		);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
		// Inside the anonymous listener, this would be the listener, so the fragment is captured
		// here for removeModal.
		final SOSDetailFragment that = this;
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				mainActivity.removeModal(that);
			}
		});

		fileNames = mainActivity.fileNames;
		// An IOException or NullPointerException while opening or parsing either plist is caught
		// and ignored, leaving that map as it was.
		try {
			paramDict = (HashMap<String, Object>)new PlistParser().parse(mainActivity.openFileInput(fileNames.get("data_parameter")));
			String parameterPath = "plist/Parameters.plist";
			AssetManager assetManager = getResources().getAssets();
			InputStream parameterStream = assetManager.open(parameterPath);
			parameters = (HashMap<String, String>)new PlistParser().parse(parameterStream); // パラメータ取得
		} catch (NullPointerException | IOException e) {
		}

		return view;
	}

	/**
	 * The camera cannot return a full-size image directly, so an empty MediaStore image row is
	 * created first and its URI passed as EXTRA_OUTPUT for the camera to write into. The current
	 * time in milliseconds keeps each title distinct. Any exception, from the insert or from
	 * starting the chooser, ends in the "not available" dialog instead.
	 */
	private void openCamera(){
		try {
			String filename = "Selmetia0015_" + System.currentTimeMillis() + ".jpg";
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, filename);
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

			mPictureUri = mainActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);
			startActivityForResult(Intent.createChooser(intent, (String) paramDict.get("sos_alert1_option2")),2);
		} catch (Exception e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			builder.setTitle("利用できません。");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
				}
			});
			builder.show();
		}
	}

	/**
	 * Rebuilds the dependent spinners from selectedA. Category 1 gets counts and hides the method
	 * row, categories 2 and 3 get unit ranges, and all later ones get volume ranges. Every
	 * category above 1 also shows the method list. A kept index that no longer fits the new list
	 * falls back to 0: for example, index 5 from the six-item volume list is reset when switching
	 * to the four-item appliance list.
	 */
	private void setSpinners() {
		if (selectedA > 0) {
			String[] array;
			if (selectedA == 1) {
				array = new String[]{"未指定", "１匹（羽、頭）", "２匹（羽、頭）", "３匹（羽、頭）以上"};
				// Category 1 never has a method, so its index is reset to keep openMail from
				// reading a stale one.
				selectedC = 0;
				((LinearLayout)spinnerC.getParent()).setVisibility(LinearLayout.GONE);
			} else if (selectedA == 2) {
				array = new String[]{"未指定", "１台", "２～４台", "５台以上"};
			} else if (selectedA == 3) {
				array = new String[]{"未指定", "１本", "２～４本", "５本以上"};
			} else {
				array = new String[]{"未指定", "買物袋で数袋分", "３０L袋で数袋分", "軽トラック１台分", "大型ダンプ１台分", "上記より多い"};
			}
			if (selectedA > 1) {
				String[] list = {"未指定", "投棄", "焼却", "埋立"};
				//スピナー項目の設定
				ArrayAdapter<String> adapter2 = new ArrayAdapter<>(mainActivity, R.layout.spinner_item, list);
				//スピナーのリストが選択された時の表示を指定する
				adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerC.setAdapter(adapter2);
				spinnerC.setSelection(selectedC < list.length ? selectedC : 0);
				((LinearLayout)spinnerC.getParent()).setVisibility(LinearLayout.VISIBLE);
			}
			//スピナー項目の設定
			ArrayAdapter<String> adapter = new ArrayAdapter<>(mainActivity, R.layout.spinner_item, array);
			//スピナーのリストが選択された時の表示を指定する
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			//アダプターを設定する
			spinnerB.setAdapter(adapter);
			spinnerB.setSelection(selectedB < array.length ? selectedB : 0);
			((LinearLayout)spinnerB.getParent()).setVisibility(LinearLayout.VISIBLE);
		} else {
			// With no category, both dependent answers are cleared and their rows hidden, so
			// tryToOpenMail sees them as unset.
			selectedB = 0;
			selectedC = 0;
			((LinearLayout)spinnerB.getParent()).setVisibility(LinearLayout.GONE);
			((LinearLayout)spinnerC.getParent()).setVisibility(LinearLayout.GONE);
		}
	}

	/**
	 * Called when a location is chosen; %f prints six decimals, e.g. 35.681236, and the overlay is
	 * hidden because this ends a location attempt.
	 */
	public void setLocation(LatLng location) {
		latLng = location;
		value1.setText(String.format("緯度:%f\n経度:%f", latLng.latitude, latLng.longitude));
		processing.setVisibility(FrameLayout.INVISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		Uri uri = null;
		if (requestCode == 1) {
			if (resultCode != Activity.RESULT_OK) return;
			uri = resultData.getData();
		} else if (requestCode == 2) {
			if (resultCode != Activity.RESULT_OK) {
				if (mPictureUri != null) {
					// A cancelled capture would leave an empty image row behind, so it is deleted.
					mainActivity.getContentResolver().delete(mPictureUri, null, null);
					mPictureUri = null;
				}
				return;
			}
			uri = mPictureUri;
		}
		if (uri != null) {
			processing.setVisibility(View.VISIBLE);
			mainActivity.back_locked = true;
			saveResizedJpeg(uri);
		}
	}

	/**
	 * Decodes the picked image and scales it so its longer side equals maxpx, then writes it as
	 * cache/tmp/photo.jpg, overwriting the previous photo each time. With maxpx 640, a 4000x3000
	 * image exceeds 1280, is decoded at half size as 2000x1500, then scaled by 0.32 to 640x480. A
	 * 500x300 image skips sampling and is enlarged by 1.28 to 640x384.
	 */
	private void saveResizedJpeg(Uri uri) {

		int errFlag = 1;
		int maxPx = Integer.parseInt((String) paramDict.get("maxpx"));

		try {
			InputStream stream = mainActivity.getContentResolver().openInputStream(uri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only pass reads the dimensions without allocating pixels; the stream is
			// consumed by it, so a second stream is opened for the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(stream, null, options);
			stream.close();

			int orgWidth = options.outWidth;
			int orgHeight = options.outHeight;

			InputStream input = mainActivity.getContentResolver().openInputStream(uri);
			BitmapFactory.Options imageOption = new BitmapFactory.Options();
			// RGB_565 uses two bytes per pixel, half of ARGB_8888, and drops alpha, which a JPEG
			// cannot store anyway.
			imageOption.inPreferredConfig = Bitmap.Config.RGB_565;
			imageOption.inPurgeable = true;

			Bitmap img;
			if (orgWidth > maxPx * 2 || orgHeight > maxPx * 2) {
				imageOption.inSampleSize = 2;
				img = BitmapFactory.decodeStream(input, null, imageOption);
			} else {
				img = BitmapFactory.decodeStream(input, null, imageOption);
			}
			input.close();

			float scale = maxPx * 1.0f / img.getWidth();
			if (img.getWidth() < img.getHeight()) scale = maxPx * 1.0f / img.getHeight();
			Bitmap result = Bitmap.createScaledBitmap(img, (int) (img.getWidth() * scale), (int) (img.getHeight() * scale), true);

			File path = new File(mainActivity.getCacheDir() + "/tmp/photo.jpg");

			try {
				File dir = new File(path.getAbsolutePath()).getParentFile();
				if (!dir.exists()) {
					dir.mkdirs();
				}
				FileOutputStream output = new FileOutputStream(path.getAbsolutePath());
				// jpegcompression is a fraction string turned into JPEG quality 0 to 100, e.g.
				// "0.8" gives 80.
				result.compress(Bitmap.CompressFormat.JPEG, (int) (Float.parseFloat((String) paramDict.get("jpegcompression")) * 100.0f), output);

				output.flush();
				output.close();
				errFlag = 0;
			} catch (IOException e) {
				saveError();
			}

			img.recycle();
			result.recycle();

			// errFlag reaches 0 only after the file was written and closed; otherwise saveError
			// has already reset the overlay and back_locked.
			if (errFlag == 0) {
				processing.setVisibility(FrameLayout.INVISIBLE);
				mainActivity.back_locked = false;
				file = path;
				value2.setText("指定済み");
			}
		} catch (Exception e) {
			saveError();
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.e("hoge", "onConnected");
		// Proceeds only when both location permissions are held, or on versions without runtime
		// permissions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				(ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			// The last known location is stored only in a field; the form is filled only by a
			// fresh update in onLocationChanged.
			if (LocationServices.FusedLocationApi.getLastLocation(mLocationClient) != null) {
				location = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
			}
			notLocationUpdated = true;
			LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
			// 10秒以内に位置が更新されなければ失敗とする
			Handler handler = new Handler();
			// The Handler posts to the thread that runs this callback; after 10000 ms a still-set
			// notLocationUpdated means no update arrived.
			handler.postDelayed(new Runnable() {
				public void run() {
					if (notLocationUpdated) {
						gpsError();
					}
				}
			},10000);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 comes from tryGPS and code 3 from the camera choice; a denied location request
		// just hides the overlay, and a denied storage request does nothing.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.e("hoge", "Connecting");
					mLocationClient.connect();
					toast = Toast.makeText(mainActivity, "位置情報取得中……", Toast.LENGTH_LONG);
					toast.show();
				} else {
					processing.setVisibility(FrameLayout.INVISIBLE);
				}
				break;
			}
			case 3: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openCamera();
				}
				break;
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		if (notLocationUpdated) {
			notLocationUpdated = false;
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			setLocation(latLng);
		}
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	/**
	 * Starts a location attempt: the overlay is shown, then the client connects either at once or
	 * after the permission result with code 1, and onConnected takes over from there.
	 */
	private void tryGPS() {
		processing.setVisibility(View.VISIBLE);
		// A new request and client are built on every attempt, so a retry from gpsError starts
		// fresh. A client left from an earlier fix is released first.
		if (mLocationClient != null) {
			if (mLocationClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
			}
			mLocationClient.disconnect();
		}
		mLocationRequest = LocationRequest.create();
		// 更新間隔を1秒に設定
		mLocationRequest.setInterval(1000L);
		// 最短更新間隔を0.5秒に設定
		mLocationRequest.setFastestInterval(500L);
		// 位置情報が変化するのに必要な移動距離(Smallest Displacement)を0mに指定
		mLocationRequest.setSmallestDisplacement(0.0f);
		// 精度を「できるだけ高精度」に設定
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		// This fragment receives both connection callbacks, so onConnected and onConnectionFailed
		// drive what happens next.
		mLocationClient = new GoogleApiClient.Builder(mainActivity)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
				requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
			} else {
				mLocationClient.connect();
				toast = Toast.makeText(mainActivity, "位置情報取得中……", Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			mLocationClient.connect();
			toast = Toast.makeText(mainActivity, "位置情報取得中……", Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void tryToOpenMail() {
		// Location, category and quantity are required, and a location counts as missing while
		// value1 still reads 未指定.
		if (value1.getText().equals("未指定") || value3.equals("未指定") || selectedA == 0 || selectedB == 0) {
			AlertDialog.Builder builder2 = new AlertDialog.Builder(mainActivity);
			builder2.setTitle("赤字の項目は入力必須です。");
			builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
				}
			});
			builder2.show();
		} else if (selectedA > 1 && selectedC == 0) {
			AlertDialog.Builder builder2 = new AlertDialog.Builder(mainActivity);
			builder2.setTitle("赤字の項目は入力必須です。");
			builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
				}
			});
			builder2.show();
		} else {
			openMail();
		}
	}

	/**
	 * Stops any running location work, then builds the report mail. The body is the location line,
	 * then the sos_mail_comment2 template filled in order with date, category, quantity, method (―
	 * for category 1), and the three free texts, then a photo marker when a file is attached.
	 */
	private void openMail() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		if (mLocationClient != null) {
			if (mLocationClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
			}
			mLocationClient.disconnect();
			mLocationClient = null;
		}

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { (String)paramDict.get("sos_mail") });
		intent.putExtra(Intent.EXTRA_SUBJECT, (String)paramDict.get("sos_mail_title"));

		String text1 = "";
		if (latLng != null) text1 = "【発見場所】" + paramDict.get("sos_mail_location1") + latLng.latitude + "," + latLng.longitude + "\n";
		else text1 = (String)paramDict.get("sos_mail_location2");

		// The template uses %@ placeholders, which are turned into %s for String.format; it must
		// hold seven of them in the order of the arguments below.
		String commentString = ((String)paramDict.get("sos_mail_comment2")).replace("%@","%s");

		String text2 = String.format(
				commentString,
				value3.getText(),
				spinnerA.getSelectedItem(),
				spinnerB.getSelectedItem(),
				selectedA > 1 ? spinnerC.getSelectedItem() : "―",
				value5.getText().toString(),
				value6.getText().toString(),
				value7.getText().toString()
		);
		String text3 = "";
		if (file != null) text3 = "\n\n【写真】";
		intent.putExtra(Intent.EXTRA_TEXT, text1 + text2 + text3);

		if (file == null) {
			intent.setType("text/plain");
		} else {
			intent.setType("image/jpg");
			// The cache file is shared through the app's FileProvider authority, and besides the
			// flag, read access is granted explicitly to every package that resolves this intent.
			Uri uri = FileProvider.getUriForFile(mainActivity, "jp.selmetia.app.Selmetia0015.fileprovider", file);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			List<ResolveInfo> resInfoList = mainActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				mainActivity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}
		// A failure to start the chooser is ignored, and the overlay is hidden either way.
		try {
			startActivity(Intent.createChooser(intent, (String)paramDict.get("sos_mailer")));
		} catch (Exception e) {
		}
		processing.setVisibility(FrameLayout.INVISIBLE);
	}

	/**
	 * Ends a failed photo attempt: shows the storage error title from the asset plist and releases
	 * both the overlay and back_locked.
	 */
	private void saveError() {

		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setTitle(parameters.get("storageErrorTitle"));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
			}
		});
		builder.show();
		processing.setVisibility(FrameLayout.INVISIBLE);
		mainActivity.back_locked = false;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
			if (enter) {
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
			} else {
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
			}
		}
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
			if (enter) {
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
			} else {
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
			}
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	/**
	 * Handler posts to the UI thread here, since it is only called from click handlers; 500 ms
	 * later taps are accepted again.
	 */
	private void setLock() {
		locked = true;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				locked = false;
			}
		},500);
	}

	/**
	 * Ends a failed location attempt: the toast, updates and client are dropped, then a dialog
	 * offers a single retry item that starts tryGPS again; cancel leaves the location unset.
	 */
	private void gpsError() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		if (mLocationClient != null) {
			if (mLocationClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
			}
			mLocationClient.disconnect();
			mLocationClient = null;
		}

		//選択肢の作成
		CharSequence[] items = {parameters.get("retry")};
		//AlertDialogの作成
		processing.setVisibility(FrameLayout.INVISIBLE);
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setTitle("位置情報取得失敗：位置情報サービス設定をご確認ください");
		//リスト項目をクリックしたときの処理
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					tryGPS(); // Retry;
				}
			}
		});
		//キャンセルボタン
		builder.setNegativeButton((String) paramDict.get("cancel"), null);
		builder.show();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if (connectionResult.hasResolution()) {
			try {
				//　解決のためのダイアログを表示する
				connectionResult.startResolutionForResult(mainActivity, 9000);
			} catch (IntentSender.SendIntentException e) {
			}
		} else {
			gpsError();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (MainActivity) activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView) v).setColorFilter(Color.argb(100,0,0,0));
		}else if (event.getAction() == MotionEvent.ACTION_UP){
			((ImageView) v).setColorFilter(getResources().getColor(R.color.tint), PorterDuff.Mode.SRC_IN);
		}
		return false;
	}

	@Override
	public void onDestroy() {
		// Updates, the connection and the pending timeout are released here in case the fragment
		// is destroyed while an attempt is still running.
		notLocationUpdated = false;
		if (mLocationClient != null) {
			if (mLocationClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
			}
			mLocationClient.disconnect();
		}
		super.onDestroy();
	}

}
