// Stand-in for the document picker library (not served): lists the Download folder's files and
// returns the tapped one's path in SELECTED_DOCS, an ArrayList of String paths.
package filepicker;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

public class FilePickerActivity extends ListActivity {

    private File[] files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        if (files == null) {
            files = new File[0];
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, files));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        ArrayList<String> docs = new ArrayList<>();
        docs.add(files[position].getPath());
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_DOCS", docs));
        finish();
    }
}
