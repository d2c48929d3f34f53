/*
 * Shows the JPEG pictures in a folder under the shared Pictures directory as a grid, with two
 * actions: a tap opens a picture full screen with its date and time, and a long press deletes it
 * after a confirmation. onCreate gets the files from getFilesList, turns each name into a Selfie
 * and stores it in the selfies list. SelfieAdapter and both click listeners read that list by grid
 * position. After a deletion the activity restarts itself, so the list is rebuilt from disk.
 */
package net.valretra.smartscreenlockprotector;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class SelfiesActivity extends AppCompatActivity {

    /**
     * Filled once in onCreate before the adapter is set. Grid positions index straight into it, so
     * its order must match what the grid shows.
     */
    ArrayList<Selfie> selfies = new ArrayList<>();
    GridView selfiesGV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selfie_list);

        // Each name needs at least two underscores. "a_b_c.jpg" gives date "b", time "c" and label
        // "b c". A name with fewer parts is not a selfie and is skipped.
        for(File file: getFilesList()) {
            if(file.getName().split("_").length < 3)
                continue;
            final String selfieDate = file.getName().split("_")[1];
            // Everything after the first dot of the third part is dropped, so "c.jpg" gives time
            // "c".
            final String selfieTime = file.getName().split("_")[2].split("\\.")[0];
            final String fileName = selfieDate+" "+selfieTime;

            selfies.add(new Selfie(fileName, file.getAbsolutePath(), selfieDate, selfieTime));
        }

        selfiesGV = findViewById(R.id.selfiesGV);
        selfiesGV.setAdapter(new SelfieAdapter());
        selfiesGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped position picks the Selfie whose path, date and time the dialog shows.
                showImage(selfies.get(i).getFilePath(), selfies.get(i).getSelfieDate(), selfies.get(i).getSelfieTime());
            }
        });
        selfiesGV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SelfiesActivity.this);
                alertDialogBuilder.setTitle("Are you sure");
                alertDialogBuilder.setMessage("You want to delete?");
                alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The position comes from the long-press listener, so the file removed is
                        // the one under the pressed grid cell.
                        File file = new File(selfies.get(position).getFilePath());
                        file.delete();

                        // Finishing and then starting the same intent reruns onCreate, which
                        // rescans the folder so the grid no longer shows the deleted picture.
                        finish();
                        startActivity(getIntent());
                    }
                });

                // A null listener means "No" only dismisses the dialog.
                alertDialogBuilder.setNegativeButton("No", null);

                alertDialogBuilder.create();
                alertDialogBuilder.show();

                // Returning true consumes the long press, so the ordinary item click does not fire
                // as well.
                return true;
            }
        });
    }


    private File[] getFilesList() {
        // The folder is created when absent so the listing below runs against an existing
        // directory.
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), Preferences.STORAGE_FOLDER);

        if(!storageDir.exists())
            storageDir.mkdirs();


        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // The extension check ignores case, so "x.JPG" passes, and isFile rejects a
                // directory whose name ends in ".jpg".
                if(pathname.getName().toLowerCase().endsWith(".jpg") && pathname.isFile())
                    return true;

                return false;
            }
        };


        // listFiles gives null when the folder cannot be read; that shows as an empty gallery.
        File[] files = storageDir.listFiles(filter);
        return files == null ? new File[0] : files;
    }


    private void showImage(String filePath, String date, String time) {
        Dialog dialog = new Dialog(SelfiesActivity.this);
        dialog.setTitle("Smart Screen Lock Protector");
        dialog.setContentView(R.layout.view_selfie);

        ImageView iv = dialog.findViewById(R.id.selfieIV);
        TextView tv = dialog.findViewById(R.id.dateTimeTV);


        // The dialog decodes the full file from its path, while the grid loads thumbnails through
        // Glide.
        iv.setImageDrawable(Drawable.createFromPath(filePath));
        tv.setText(date+" "+time);
        dialog.show();
        // Applied after show so the dialog window spans the whole screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }






    /**
     * Holds one picture's absolute path, plus the date, time and combined label parsed from its
     * file name.
     */
    class Selfie {
        String fileName;
        String filePath;
        String selfieDate;
        String selfieTime;

        public Selfie(String fileName, String filePath, String selfieDate, String selfieTime) {
            this.fileName = fileName;
            this.filePath = filePath;
            this.selfieDate = selfieDate;
            this.selfieTime = selfieTime;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getSelfieDate() {
            return selfieDate;
        }

        public String getSelfieTime() {
            return selfieTime;
        }
    }

    /**
     * Each getView call inflates a fresh item view and does not reuse the recycled one. Glide
     * loads the picture into it asynchronously with the application context.
     */
    class SelfieAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return selfies.size();
        }

        @Override
        public Selfie getItem(int i) {
            return selfies.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View selfieView = getLayoutInflater().inflate(R.layout.selfie_item, viewGroup, false);
            ImageView imageView = selfieView.findViewById(R.id.imageView);


            Glide
                    .with(getApplicationContext())
                    .load(selfies.get(position).getFilePath())
                    .into(imageView);

            return selfieView;
        }
    }



}
