/*
 * Shows a full-screen dialog that browses external storage below a fixed root and reports a chosen
 * file to the host activity as a URL. newInstance sets the root, the starting directory, the
 * extension filter, the file list and its adapter; onCreateView binds the list, and onResume sizes
 * the window and fills the list through refreshFilesList. Clicking a directory calls
 * refreshFilesList again, which refills the single mFiles list with filtered, non-hidden entries,
 * sorts it with FileComparator and notifies the adapter that reads the same list. The root
 * directory appears in the list as an ".." row for going up, and clicking a file calls
 * onFileSelect with the dialog's id and then dismisses.
 */
package lcf.clock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class OpenFileDialog extends DialogFragment {
    private Context mContext;
    private int mID;

    private String mTitle;
    private TextView mCurrentDir;
    private ArrayList<File> mFiles;
    private FileListAdapter mAdapter;
    private File mRootDirectory;
    private File mDirectory; //текущая директория
    private String[] mAcceptedFileExtensions;

    private OpenFileDialogListener call_back_listener;

    /**
     * Fields are set directly on the new fragment. dir is relative to external storage, so "Music"
     * gives the root path plus "/Music", while null or empty starts at the root. filters must not
     * be null, since length() is called on it; "png,jpg" becomes {".png", ".jpg"}, and an empty
     * piece, as from "png,,jpg", stays empty and is skipped by the filter. If con does not
     * implement OpenFileDialogListener, the cast failure is only printed and the listener stays
     * null.
     */
    static OpenFileDialog newInstance(Context con, int id, String dir, String title, String filters) {
        OpenFileDialog fragment = new OpenFileDialog();
        fragment.mContext = con;
        fragment.mID = id;
        fragment.mTitle = title;
        fragment.mRootDirectory = Environment.getExternalStorageDirectory();
        if (dir == null || dir.length() == 0)
            fragment.mDirectory = fragment.mRootDirectory;
        else
            fragment.mDirectory = new File(fragment.mRootDirectory.getPath() + "/" + dir);

        // An empty filters string leaves mAcceptedFileExtensions null, which
        // ExtensionFilenameFilter treats as accepting every file.
        if (filters.length() > 0) {
            fragment.mAcceptedFileExtensions = filters.split(",");
            for(int i = 0; i < fragment.mAcceptedFileExtensions.length; i++)
                if (fragment.mAcceptedFileExtensions[i].length() > 0)
                    fragment.mAcceptedFileExtensions[i] = "." + fragment.mAcceptedFileExtensions[i];
        }
        fragment.mFiles = new ArrayList<>();
        // The adapter is built over mFiles itself, so refreshFilesList only has to refill that
        // list and call notifyDataSetChanged.
        fragment.mAdapter = new FileListAdapter(fragment.mContext, fragment.mFiles, fragment.mRootDirectory);
        try {
            fragment.call_back_listener = (OpenFileDialogListener) con;
        } catch (ClassCastException e) { e.printStackTrace(); }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.open_file_dialog, null);

        getDialog().setTitle(mTitle);

        mCurrentDir = view.findViewById(R.id.current_dir_name);
        ListView list = view.findViewById(R.id.list_files);
        list.setAdapter(mAdapter);
        // The ".." row moves up one level from the current directory, not straight to the root; if
        // the current directory has no parent, the root itself is loaded. Any other directory
        // becomes the new current directory.
        list.setOnItemClickListener((parent, view1, position, id) -> {
            File file = (File) list.getItemAtPosition(position);
            if (file.isFile()) {
                try {
                    // Any exception here, including one from a null listener, is caught and shown
                    // as a toast.
                    call_back_listener.onFileSelect(mID, file.toURL());
                }
                catch (Exception ee) {
                    Toast.makeText(mContext, getString(R.string.error_open_icon_file), Toast.LENGTH_LONG).show();
                }
                // The dialog closes whether or not the listener call succeeded.
                dismiss();
            } else if (file.equals(mRootDirectory) && mDirectory.getParentFile() != null)
                refreshFilesList(mDirectory.getParentFile());
             else
                refreshFilesList(file);
        });
        return view;
    }

    /**
     * A retained dialog is attached again to the new activity after a rotation, so the context,
     * the list's adapter and the listener move to it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // This adapter is created before onCreateView runs, so the new view's list gets it, and it
        // reads the same mFiles that refreshFilesList fills.
        mAdapter = new FileListAdapter(mContext, mFiles, mRootDirectory);
        try {
            call_back_listener = (OpenFileDialogListener) activity;
        } catch (ClassCastException e) { e.printStackTrace(); }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the current directory and the listing across configuration
        // changes, since they are not saved in a Bundle; onAttach moves the rest to the new activity.
        setRetainInstance(true);
    }

    /**
     * The listing is reloaded from mDirectory on every resume. This must run after onCreateView,
     * because refreshFilesList writes to mCurrentDir.
     */
    public void onResume() {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);

        refreshFilesList(mDirectory);
        super.onResume();
    }

    /**
     * While the instance is retained, clearing the dismiss message keeps the teardown of the old
     * dialog on a configuration change from closing the fragment.
     */
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * The header shows the path relative to the root: with root /sd and dir /sd/Music it reads
     * "/Music". The root itself, or any path no longer than the root's, shows "/".
     */
    private void refreshFilesList(File dir) {
        mDirectory = dir;
        String mCurrentDirText;
        if (mDirectory.getPath().length() > mRootDirectory.getPath().length())
            mCurrentDirText = mDirectory.getPath().substring(mRootDirectory.getPath().length());
        else
            mCurrentDirText = "/";
        mCurrentDir.setText(mCurrentDirText);

        mFiles.clear();
        // listFiles returns null if mDirectory is not a readable directory; the list then holds
        // only the ".." row, or nothing at the root.
        File[] files = mDirectory.listFiles(new ExtensionFilenameFilter(mAcceptedFileExtensions));

        // The root entry serves as the ".." row and is left out only when already at the root.
        if (!mDirectory.equals(mRootDirectory))
            mFiles.add(mRootDirectory);

        if (files != null && files.length > 0) {
            for (File f : files) {
                if (!f.isHidden())
                    mFiles.add(f);
            }
            Collections.sort(mFiles, new FileComparator(mRootDirectory));
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Directories always pass so that navigation still works. A file passes when its lower-cased
     * name ends with one of the non-empty extensions, and every file passes when the extension
     * array is null or empty.
     */
    private static class ExtensionFilenameFilter implements FilenameFilter {
        private final String[] mExtensions;
        public ExtensionFilenameFilter(String[] extensions) {
            super();
            mExtensions = extensions;
        }
        public boolean accept(File dir, String filename) {
            if (new File(dir, filename).isDirectory())
                return true;
            if (mExtensions != null && mExtensions.length > 0) {
                for (String ext : mExtensions)
                    if (ext.length() > 0 && filename.toLowerCase(Locale.getDefault()).endsWith(ext))
                        return true;
                return false;
            }
            return true;
        }
    }

    /**
     * Puts directories before files, each group ordered by name ignoring case. The root always
     * goes first. mRootDir is static, so the most recently constructed comparator sets it for all.
     */
    private static class FileComparator implements Comparator<File> {
        private static File mRootDir;
        public FileComparator(File rootDir) {
            super();
            mRootDir = rootDir;
        }
        public int compare(File arg0, File arg1) {
            if (arg0.equals(mRootDir)) return -1;
            if (arg1.equals(mRootDir)) return 1;
            // Non-files come before files, so a folder named "b" sorts above a file named "a.png".
            if (!arg0.isFile() && arg1.isFile()) return -1;
            if (arg0.isFile() && !arg1.isFile()) return 1;
            if (arg0 == arg1) return 0;
            return arg0.getName().compareToIgnoreCase(arg1.getName());
        }
    }

    /**
     * Rows are recycled through convertView. A file's icon is chosen by its lower-cased extension,
     * with a generic icon for any other file and a folder icon for directories.
     */
    private static class FileListAdapter extends ArrayAdapter<File> {
        private final List<File> mFileList;
        private final File mRootDir;
        public FileListAdapter(Context context, List<File> fileList, File rootDir) {
            super(context, R.layout.open_file_dialog_list_item, android.R.id.text1, fileList);
            mFileList = fileList;
            mRootDir = rootDir;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.open_file_dialog_list_item, parent, false);
            }
            File file = mFileList.get(position);
            ImageView image = convertView.findViewById(R.id.file_image);
            TextView text = convertView.findViewById(R.id.file_name);
            text.setSingleLine(true);
            if (file.equals(mRootDir)) {
                text.setText("..");
                image.setImageResource(R.drawable.level_up);
            } else {
                text.setText(file.getName());
                if (file.isFile()) {
                    String mStr = file.getName().toLowerCase(Locale.getDefault());
                    if (mStr.endsWith(".zip"))
                        image.setImageResource(R.drawable.file_zip);
                    else if (mStr.endsWith(".bmp"))
                        image.setImageResource(R.drawable.file_bmp);
                    else if (mStr.endsWith(".jpg"))
                        image.setImageResource(R.drawable.file_jpg);
                    else if (mStr.endsWith(".png"))
                        image.setImageResource(R.drawable.file_png);
                    else if (mStr.endsWith(".mp3"))
                        image.setImageResource(R.drawable.file_mp3);
                    else if (mStr.endsWith(".wav"))
                        image.setImageResource(R.drawable.file_wav);
                    else if (mStr.endsWith(".ogg"))
                        image.setImageResource(R.drawable.file_ogg);
                    else if (mStr.endsWith(".ttf"))
                        image.setImageResource(R.drawable.file_ttf);
                    else if (mStr.endsWith(".tcbk"))
                        image.setImageResource(R.drawable.file_tcbk);
                    else
                        image.setImageResource(R.drawable.file);
                } else
                    image.setImageResource(R.drawable.folder);
            }
            return convertView;
        }
    }

    /**
     * The id is the one given to newInstance, which lets a single activity tell several of these
     * dialogs apart.
     */
    public interface OpenFileDialogListener {
        void onFileSelect(int id, URL url);
    }
}
