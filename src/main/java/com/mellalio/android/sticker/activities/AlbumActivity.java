/*
 * Shows the saved images in the app's image folder as a two-column grid. Tapping an image opens a
 * slider, a long press offers delete or share, and a menu item deletes all of them. onCreate sets
 * up the toolbar and then asks for storage permissions; initViews runs only when they are granted,
 * and a denial finishes the activity. Every delete finds the image's MediaStore row by its file
 * path, deletes that row through its content ID, and then updates the adapter and the empty view
 * through toggleEmptyView.
 */
package com.mellalio.android.sticker.activities;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.mellalio.android.sticker.R;
import com.mellalio.android.sticker.adapters.AlbumAdapter;
import com.mellalio.android.sticker.fragments.ImageSliderFragment;
import com.mellalio.android.sticker.models.Album;
import com.mellalio.android.sticker.utils.AppConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

public class AlbumActivity extends BaseActivity {

    /**
     * Set only when external storage is mounted. While it is null, the listing step is skipped and
     * the empty view is shown.
     */
    File folder;
    private ArrayList<Album> images;
    private RecyclerView recyclerView;
    private AlbumAdapter adapter;
    private LinearLayout emptyView;

    /**
     * A null or empty list hides the grid and shows the placeholder layout. It runs after the
     * first load and after every delete, so the two views never show together.
     */
    private void toggleEmptyView(ArrayList<Album> items) {
        if (items == null || items.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void initViews(){
        recyclerView = findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.empty_view);

        ImageButton camera_button = findViewById(R.id.album_camera);
        camera_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // REORDER_TO_FRONT brings an existing CameraActivity in this task forward instead
                // of stacking a new one. The following onBackPressed then closes this album
                // screen.
                Intent intent = new Intent(AlbumActivity.this,CameraActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                onBackPressed();
            }
        });

        images = new ArrayList<>();
        // The list is passed to the adapter while still empty. The delayed loader below fills it
        // and then calls notifyDataSetChanged.
        adapter = new AlbumAdapter(getApplicationContext(), images);

        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        adapter.setClickListener(new AlbumAdapter.AlbumClickListener() {
            @Override
            public void onItemClick(View view, int position, ArrayList<Album> items) {

                FragmentTransaction ft =  getSupportFragmentManager().beginTransaction();
                // The slider opens as a dialog fragment tagged "slideshow", starting at the tapped
                // position within the items the adapter passed in.
                ImageSliderFragment slider = ImageSliderFragment.newInstance(position, items);
                slider.show(ft, "slideshow");
            }

            @Override
            public void onItemLongClick(View view, final int position, final Album selected) {
                // The image is read back from the adapter by position, and the selected argument
                // is not used. The delete and share branches below both act on this image.
                final Album image = adapter.getItem(position);

                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                // The index follows the order of R.array.image_setting: 0 asks for confirmation
                // and then deletes, and 1 shares. Any other index does nothing.
                builder.setItems(getResources().getStringArray(R.array.image_setting), (dialog, which) -> {
                    switch (which) {
                        case 0:
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(AlbumActivity.this);
                            builder2.setMessage(getString(R.string.image_delete_message));
                            builder2.setPositiveButton(R.string.confirm, (dialog1, which1) -> {
                                // The query looks for a row whose DATA column equals the file path
                                // and takes its _ID, and the delete goes through
                                // EXTERNAL_CONTENT_URI with that ID appended. If no row matches,
                                // nothing is deleted from MediaStore.
                                String[] projection = {MediaStore.Images.Media._ID};
                                String selection = MediaStore.Images.Media.DATA + " = ?";
                                String[] selectionArgs = { image.getPath() };
                                Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                ContentResolver contentResolver = getContentResolver();
                                Cursor c = contentResolver.query(queryUri, projection, selection, selectionArgs, null);
                                if (c.moveToFirst()) {
                                    long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                                    Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                                    contentResolver.delete(deleteUri, null, null);
                                }
                                c.close();
                                // The item leaves the grid whether or not a MediaStore row matched
                                // its path.
                                adapter.removeItem(position);
                                toggleEmptyView(adapter.getItems());
                            });
                            builder2.setNegativeButton(R.string.cancel, (dialog12, which12) -> {
                            });
                            builder2.show();

                            break;
                        case 1:
                            // The file is exposed through a FileProvider URI under
                            // AppConstants.FILE_PROVIDER. FLAG_GRANT_READ_URI_PERMISSION lets the
                            // app that receives the share read it, and the chooser lets the user
                            // pick that app.
                            Uri uri = FileProvider.getUriForFile(AlbumActivity.this, AppConstants.FILE_PROVIDER, new File(image.getPath()));
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            share.setType("image/*");
                            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(share, "Share image File"));
                            break;
                    }
                });
                builder.show();
            }

        });

        // The folder scan is posted to a Handler on the calling thread's looper and runs 500 ms
        // later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Toast.makeText(AlbumActivity.this, "Error! No SDCARD Found!", Toast.LENGTH_LONG)
                            .show();
                } else {
                    folder = new File(AppConstants.getImageDirectory());
                    // The result of mkdirs is ignored. The isDirectory check below decides whether
                    // a listing happens.
                    folder.mkdirs();
                }

                if (folder != null && folder.isDirectory()) {
                    File[] listOfFiles = folder.listFiles();
                    // Each file becomes an Album holding its name, its absolute path and its
                    // lastModified milliseconds as a string. Items keep the order listFiles
                    // returns, without sorting.
                    for (File file : listOfFiles) {
                        images.add(new Album(file.getName(), file.getAbsolutePath(), String.valueOf(file.lastModified())));
                    }
                    adapter.notifyDataSetChanged();
                }
                toggleEmptyView(images);
            }
        }, 500);

    }

    private void setupToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title, the icon and the back handling are set up only when both the action bar and
        // the toolbar exist.
        if (getSupportActionBar() != null && toolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            AutofitTextView title = toolbar.findViewById(R.id.toolbar_title);
            title.setText(R.string.main_album);

            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_back);
            // SRC_ATOP tints the opaque pixels of the back icon black and keeps their
            // transparency.
            drawable.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_ATOP);
            toolbar.setNavigationIcon(drawable);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Both the camera button and the toolbar's navigation click come through here.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        setupToolbar();

        // The storage permissions must be granted before initViews builds the grid and reads the
        // folder.
        TedPermission.create()
            .setPermissionListener(new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    initViews();
                }
                @Override
                public void onPermissionDenied(List<String> deniedPermissions) {
                    finish();
                }
            })
            .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
            .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            .check();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_album, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_deleteAll) {
            final ArrayList<Album> items = adapter.getItems();
            // With an empty list, no dialog is shown, but the item still counts as handled.
            if (!items.isEmpty()){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.image_delete_message_all));
                builder.setPositiveButton(R.string.confirm, (DialogInterface dialog, int which) -> {
                    // Each item uses the same path-to-ID lookup and delete as the single delete. A
                    // path with no MediaStore row is skipped.
                    for (Album selected : items){
                        String[] projection = {MediaStore.Images.Media._ID};
                        String selection = MediaStore.Images.Media.DATA + " = ?";
                        String[] selectionArgs = { selected.getPath() };
                        Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        ContentResolver contentResolver = getContentResolver();
                        Cursor c = contentResolver.query(queryUri, projection, selection, selectionArgs, null);
                        if (c.moveToFirst()) {
                            long id2 = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                            Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id2);
                            contentResolver.delete(deleteUri, null, null);
                        }
                        c.close();
                    }
                    // The adapter is cleared after the loop, including any items whose rows were
                    // not found.
                    adapter.clearItems();
                    toggleEmptyView(adapter.getItems());
                });
                builder.setNegativeButton(R.string.cancel, (DialogInterface dialog, int which) -> {
                    // Empty
                });
                builder.show();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
