/*
 * Lists the image files stored under TApp.PathAlm as a grid of thumbnails with time labels, and
 * lets the user open, delete or clear them and edit the alarm settings. onCreate calls setupViews,
 * which makes a fresh FileAdapter and starts an AsyncLoadedImage. The loader decodes each
 * thumbnail on a background thread and passes it through publishProgress to addImage on the UI
 * thread. Deleting one file reruns setupViews. Clear-all starts Tthread_ClearImgThread, and
 * ClearImgMsgHandler empties the adapter and reloads when TMsg.Msg_ClearImgOver arrives. The
 * settings dialog saves three toggles to the ALMSET preferences and calls binder.freshMsg once the
 * TAlarmService binding has connected.
 */
package com.privivel.ipcam;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.privivel.wifiipcam.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class actAlarmImgLst extends TMyBaseActivity {
	private String TAG = "ImgListActivity";
	private GridView gvImgList;
	private TextView tvListStatus;
	private MenuItem miClearImg;
	private FileAdapter fileAdapter;
	/**
	 * Receives TMsg.Msg_ClearImgOver after a clear-all and holds this activity only through a
	 * WeakReference.
	 */
	public ClearImgMsgHandler clearImgMsgHandler = new ClearImgMsgHandler(this);
	private ProgressDialog clearImgProgressDialog;
	/** Called when the activity is first created. */
	
	
	
	
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, because the framework throws if
		// they are requested after content exists.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_image_lst);
		main.KillLst.add(this);

		setupViews();

		// The spinner stays visible until the loader's onPostExecute hides it.
		setProgressBarIndeterminateVisibility(true);
		
		forbidScreenLock();
		
		// The settings view is inflated once and shared by dialogSet, so the toggles keep their
		// state between openings of the dialog.
		setView = LayoutInflater.from(this).inflate(R.layout.alarm_set, null);
		dialogSet = onCreateDialog(1);
		
	
		tg1 = (ToggleButton) setView.findViewById(R.id.tg11);
		tg2 = (ToggleButton) setView.findViewById(R.id.tg22);
		tg3 = (ToggleButton) setView.findViewById(R.id.tg33);


		
	
		
		
		// Of the two sections in the alarm_set layout, only the one with id show is visible on
		// this screen.
		LinearLayout hide = (LinearLayout) setView.findViewById(R.id.hide);
		hide.setVisibility(View.GONE);
		LinearLayout show = (LinearLayout) setView.findViewById(R.id.show);
		show.setVisibility(View.VISIBLE);
		
		
		// BIND_AUTO_CREATE creates the service if it is not running. bound holds whether
		// bindService succeeded and decides the unbind in onDestroy. binded turns true only later,
		// in onServiceConnected.
		Intent serviceIntent = new Intent(actAlarmImgLst.this,TAlarmService.class);
		bound = bindService(serviceIntent,conn,Context.BIND_AUTO_CREATE);	
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			dialog = new AlertDialog.Builder(actAlarmImgLst.this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(setView)
					.setTitle(R.string.AlarmSet)
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									// The three toggles are saved under the keys vib, sound and
									// capture in the private preferences file named by ALMSET.
									// commit writes them synchronously before the service is told.
									SharedPreferences agPreferences = getSharedPreferences(
											ALMSET, MODE_PRIVATE);
									SharedPreferences.Editor editor = agPreferences
											.edit();
									editor.putBoolean("vib", tg1.isChecked());
									editor.putBoolean("sound", tg2.isChecked());
									editor.putBoolean("capture",
											tg3.isChecked());

									editor.commit();
									// Until onServiceConnected has run, binder is unset, so the
									// settings are saved but the service is not told to refresh.
									if(binded){
										binder.freshMsg();
									}

								}
							})
					.setNegativeButton(R.string.Cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(
										DialogInterface dialog,
										int whichButton) {

								}

							}).create();
			break;
	
		}
		return dialog;
	}

	
	private ServiceConnection conn = new ServiceConnection(){

		public void onServiceConnected(ComponentName name, IBinder service) {
			
			Log.e(TAG,"onServiceConnected");
			
			// The cast requires the service's onBind result to be a TAlarmService.AlarmBinder.
			binder = (TAlarmService.AlarmBinder)service;
			binded = true;
			
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};
	
	
	/**
	 * binded is set on connection; bound is the return value of bindService.
	 */
	boolean binded;
	boolean bound;
	private TAlarmService.AlarmBinder binder;
	
	Dialog dialogSet;
	View setView;
	ToggleButton tg1;
	ToggleButton tg2;
	ToggleButton tg3;
	public String ALMSET = "almarm set";
	int timerItem;
	private MenuItem Alarmset;
	private MenuItem Timerset;
	
	@Override
	protected void onDestroy() {
		
		// Removes the drawable callback of each grid cell currently laid out, so those drawables
		// no longer refer to their views. Cells that are not attached (getChildCount) are not
		// visited.
		GridView grid = gvImgList;
        int count = grid.getChildCount();

        for (int i = 0; i < count; i++) {
            LinearLayout layout = (LinearLayout) grid.getChildAt(i);
            ImageView image = (ImageView) layout.getChildAt(0);
            BitmapDrawable bd = (BitmapDrawable) image.getDrawable();
            bd.setCallback(null);
        }
        
        // Unbound even when the service never connected.
        if(bound) unbindService(conn);
        
		super.onDestroy();
	}
	
	private void forbidScreenLock() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * False while doInBackground runs, and true once onPostExecute has run.
	 */
	private boolean isLoadingFinished = false;

	/**
	 * Backs the grid with LoadedImage entries in the order they were added. A grid position is the
	 * list index, which is also why getItemId returns the position.
	 */
	class FileAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<LoadedImage> photos = new ArrayList<LoadedImage>();

		public FileAdapter(Context context) {
			mContext = context;
		}

		public void clearPhotos(){
			photos.clear();
		}
		
		public void addPhoto(LoadedImage photo) {
			photos.add(photo);
		}

		public void deletePhoto(int index) {
			photos.remove(index);
		}

		public void addPhotoFront(LoadedImage photo) {
			photos.add(0, photo);
		}

		public int getCount() {
			return photos.size();
		}

		public Object getItem(int position) {
			return photos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each cell is a horizontal LinearLayout with the ImageView at child 0 and the
		 * TMarqueeTextView at child 1. The recycle branch and onDestroy both depend on that child
		 * order.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout linearLayout;
			ImageView imageView;
			TextView textView;

			if (convertView == null) { // if it's not recycled, initialize some
										// attributes
				linearLayout = new LinearLayout(mContext);
				imageView = new ImageView(mContext);
				textView = new TMarqueeTextView(mContext);

				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setPadding(5, 5, 5, 5);
				
				textView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				textView.setGravity(Gravity.CENTER_VERTICAL);
				// Resources come from the enclosing activity, not from mContext, which is the
				// application context.
				textView.setTextColor(getResources().getColor(R.color.white));
				textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				textView.setTextSize(20);
				
				linearLayout.addView(imageView);
				linearLayout.addView(textView);

			} else { // it's recycled...
				linearLayout = (LinearLayout) convertView;
				imageView = (ImageView) linearLayout.getChildAt(0);
				textView = (TMarqueeTextView) linearLayout.getChildAt(1);
			}
			imageView.setImageBitmap(photos.get(position).getBitmap());
			// The label is the time that TFun.getTimeFromFileName derives from the stored file
			// name, not the file's modification time.
			textView.setText(TFun.getTimeFromFileName(photos.get(position)
					.getFileName()));
			return linearLayout;
		}

		public String getFileName(int index) {
			return photos.get(index).getFileName();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SetLanguage();
	}
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SetLanguage();
	}
	@SuppressLint("NewApi")
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
	}

	/**
	 * Back and Home both finish the activity and still fall through to super, so the default key
	 * handling also runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Confirming shows the progress dialog and starts the clear thread. Cancel has a null
	 * listener, so it only dismisses the alert.
	 */
	private void clearImgAlert() {
		AlertDialog alertDlg;
		alertDlg = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.ClearImage))
				.setMessage(getString(R.string.ClearImageInfo))
				.setPositiveButton(getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Dismissed by clearImgMsgHandler when it receives TMsg.Msg_ClearImgOver.
								clearImgProgressDialog = ProgressDialog.show(
										actAlarmImgLst.this,
										getText(R.string.progress_title),
										getText(R.string.ClearImageing));
								
								
								// The thread receives this activity and runs off the UI thread.
								Tthread_ClearImgThread thread = new Tthread_ClearImgThread(actAlarmImgLst.this);
								thread.start();

							}
						})
						.setNegativeButton(getString(R.string.Cancel),null).show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_clear, menu);
		// Item 0 of activity_clear is the clear-all entry. Returning false from its listener
		// leaves the click unconsumed, so normal menu handling continues.
		miClearImg = menu.getItem(0);
		miClearImg.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				clearImgAlert();
				
				return false;
			}
		});
		
		return true;
		
	
	}

	
/**
 * Matches serviceClassName against the class names of all running services (Integer.MAX_VALUE
 * removes the count limit). Returns false when none match, the list is empty, or a
 * SecurityException is thrown.
 */
public boolean isServiceStarted(Context context, String serviceClassName) {  
        
        try {  
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
                List<ActivityManager.RunningServiceInfo> runningServiceInfos = manager.getRunningServices(Integer.MAX_VALUE);  
                boolean isStarted = false;  
                for (ActivityManager.RunningServiceInfo serviceInfo : runningServiceInfos) {  
                        if (serviceClassName.equals(serviceInfo.service.getClassName())) {  
                                	isStarted = true;  
                                break;  
                        }  
                }  
                return isStarted;  
        } catch (SecurityException e) {  
                e.printStackTrace();  
        }  
        return false;  
}   

	/**
	 * Pairs a decoded thumbnail with its bare file name. Listeners prepend TApp.PathAlm to the
	 * name to rebuild the path.
	 */
	private static class LoadedImage {
		Bitmap mBitmap;
		String mFileName;

		LoadedImage(Bitmap bitmap, String fileName) {
			mBitmap = bitmap;
			mFileName = fileName;
		}

		public Bitmap getBitmap() {
			return mBitmap;
		}

		public String getFileName() {
			return mFileName;
		}
	}

	class AsyncLoadedImage extends AsyncTask<Object, LoadedImage, Object> {
		@Override
		protected Object doInBackground(Object... args) {
			isLoadingFinished = false;

			// When the folder does not exist it is created and nothing is published, so the grid
			// stays empty.
			File folder = new File(TApp.PathAlm);
			
			if (!folder.exists()) {
				folder.mkdirs();
			} else {
				File[] files = folder.listFiles();
				
				// Thumbnails are appended in this sorted order, so the grid follows
				// TFun.CompratorByLastModified's ordering.
				Arrays.sort(files, new TFun.CompratorByLastModified());// sort folder
																	// by last
																	// modifed
																	// time
				String cameraImagePath[] = new String[files.length];

				String currentFileName;
				// put images into bitmap
				for (int i = 0; i < files.length; i++) {
					currentFileName = files[i].getName();
					cameraImagePath[i] = files[i].getPath();
					// Thumbnails are scaled to TApp.THUMBNAIL_WIDTH by TApp.THUMBNAIL_HEIGHT.
					// Files that decode to null are skipped, so adapter positions can differ from
					// indexes in files.
					Bitmap tempBitmap = TFun.getThumbnail(cameraImagePath[i],
							TApp.THUMBNAIL_WIDTH, TApp.THUMBNAIL_HEIGHT);
					if (tempBitmap != null) {
						// Each image is published as soon as it is decoded, so the grid fills in
						// one image at a time.
						publishProgress(new LoadedImage(tempBitmap,
								currentFileName));
					}
				}
			}
			return null;
		}

		@Override
		public void onProgressUpdate(LoadedImage... value) {
			// A loader replaced by a later setupViews adds nothing to the new adapter.
			if (!isCancelled())
				addImage(value);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread after doInBackground returns.
			setProgressBarIndeterminateVisibility(false);
			isLoadingFinished = true;
		}
	}

	/**
	 * Builds a new adapter each time and reloads from disk, cancelling an earlier load; the delete
	 * action calls it to refresh the list.
	 */
	private void setupViews() {
		gvImgList = (GridView) findViewById(R.id.gv_imglist_imglist);
		gvImgList.setOnItemClickListener(new FileListener());
		gvImgList.setOnItemLongClickListener(new ItemLongClickListener());
		fileAdapter = new FileAdapter(getApplicationContext());
		gvImgList.setAdapter(fileAdapter);

		// cancel(false) does not interrupt doInBackground. The old task keeps decoding, and only
		// its UI-side additions are blocked by the isCancelled check.
		if (loader != null)
			loader.cancel(false);
		loader = new AsyncLoadedImage();
		loader.execute();
	}

	private AsyncLoadedImage loader;

	/**
	 * The adapter is notified after each image, so each one appears as soon as it is added.
	 */
	private void addImage(LoadedImage... value) {
		for (LoadedImage image : value) {
			fileAdapter.addPhoto(image);
			fileAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The path is built by plain string concatenation, so TApp.PathAlm has to end with a
	 * separator.
	 */
	class FileListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Open and View in Gallery
			File file = new File(TApp.PathAlm
					+ fileAdapter.getFileName(position));
			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			viewIntent.setDataAndType(Uri.fromFile(file), "image/*");
			startActivity(viewIntent);
		}
	}

	class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			final File file = new File(TApp.PathAlm
					+ fileAdapter.getFileName(position));
			final CharSequence[] ItemLst = { getText(R.string.Delete) };

			new AlertDialog.Builder(actAlarmImgLst.this)
					.setTitle(file.getName())
					.setItems(ItemLst, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							// When Delete is picked, the file is resolved again from the position.
							// The result of delete is ignored, and setupViews rebuilds the adapter
							// and reloads every file from disk.
							final File file = new File(TApp.PathAlm
									+ fileAdapter.getFileName(position));
							switch (item) {
							case 0: {// Delete
								file.delete();
								setupViews();
								break;
							}
							}
						}
					}).show();
			// Returning true consumes the long click, so the regular item click does not also
			// fire.
			return true;
		}
	}
	  public class ClearImgMsgHandler extends Handler {
			
	        WeakReference<actAlarmImgLst> mActivity; 
	        
	        ClearImgMsgHandler(actAlarmImgLst activity) {  
	            mActivity = new WeakReference<actAlarmImgLst>(activity);  
	        }  
	  
			public void handleMessage(Message msg) {
				actAlarmImgLst theActivity = mActivity.get();
				
		    	switch (msg.what) {
				case TMsg.Msg_ClearImgOver:
					theActivity.clearImgProgressDialog.dismiss();
					// Clears the current outer adapter and loads the folder again into that same
					// adapter with a new task.
					fileAdapter.clearPhotos();
					fileAdapter.notifyDataSetChanged();
					new AsyncLoadedImage().execute();

					break;
				}
				super.handleMessage(msg);
			}
	}

}
