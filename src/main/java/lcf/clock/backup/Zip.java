/*
 * Packs the app's internal files directory into a zip on external storage and unpacks a zip read
 * from a URL into a directory. Compress resolves the source folder, makes sure the output folder
 * exists and hands the recursive walk to addDirectory. addDirectory writes each file as an entry
 * named by its path relative to the source. Decompress reads entries in order, skips excluded
 * names and any entry whose path resolves outside the target directory, and creates parent folders
 * before writing each file. Both methods take a comma-joined exclude list and match names against
 * it as substrings.
 */
package lcf.clock.backup;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Zip {

    private static final int BUFF_SIZE = 1024;

    /**
     * base is the entry path of f relative to the archive root; the slash is added only when it is
     * non-empty, so top-level files get bare names like setting.txt and nested ones names like
     * sub/x.json. Directories get no entry of their own, so empty folders are not kept.
     */
    private static void addDirectory(ZipOutputStream out, File f, String base, String exclude) throws Exception {
        if (base.length() > 0)
            base += "/";

        for (File f0 : f.listFiles())
        {
            if (f0.isDirectory())
                addDirectory(out, f0, base + f0.getName(), exclude);
            else
            {
                // The relative path is tested against the whole list text: an empty list excludes
                // nothing, and with a non-empty list any path that appears inside it is skipped.
                if (!exclude.contains(base + f0.getName()))
                {
                    out.putNextEntry(new ZipEntry(base + f0.getName()));
                    try (FileInputStream fi = new FileInputStream(f0)) {
                        byte[] buffer = new byte[BUFF_SIZE];
                        int cnt;
                        while ((cnt = fi.read(buffer)) > 0)
                            out.write(buffer, 0, cnt);
                    }
                    out.closeEntry();
                }
            }

        }
    }

    /**
     * Returns false when the files directory or in_folder is missing or the output folder cannot
     * be created; stream errors are thrown instead. in_folder is both the subfolder to pack and
     * the entry prefix, so an empty string packs the whole files directory.
     */
    public static boolean Compress(Context context, String in_folder, String folder, String to_name, String exclude) throws Exception {
        File file = context.getFilesDir();

        if (!file.exists())
            return false;

        if (in_folder.length() > 0)
            file = new File(file.getAbsolutePath() + "/" + in_folder);

        if (!file.exists())
            return false;

        File dir = new File(Environment.getExternalStorageDirectory() + "/" + folder);

        // Проверим существует ли указанный каталог
        if (!dir.exists()) {
            // И если он не существует, собъем новый каталог
            if (!dir.mkdirs()) {
                return false;
            }
        }

        // An existing archive with the same name is overwritten.
        String name_out = dir.toString() + "/" + to_name;

        FileOutputStream fos = new FileOutputStream(name_out);
        ZipOutputStream out = new ZipOutputStream(fos);

        try {
            addDirectory(out, file, in_folder, exclude);
        } finally {
            // Closing the zip stream finishes the archive and closes fos too, even when the walk
            // throws.
            out.close();
        }

        return true;
    }

    /**
     * Drops a trailing slash, since directory entry names end with one; mkdirs also creates any
     * missing parent folders.
     */
    private static void CreateFolder(String folder)
    {
        if (folder.endsWith("/"))
            folder = folder.substring(0, folder.length() - 1);

        File dir = new File(folder);

        // Проверим существует ли указанный каталог
        if (!dir.exists())
            // И если он не существует, собъем новый каталог
            dir.mkdirs();
    }

    /**
     * Creates the parent folder of a file path, e.g. dir/a/b.txt makes dir/a, so files of nested
     * entries can be written even when the archive holds no directory entries for them.
     */
    private static void CreateFolderForFile(String name)
    {
        if (name.endsWith("/"))
            name = name.substring(0, name.length() - 1);

        int i1 = name.lastIndexOf("/");

        CreateFolder(name.substring(0, i1));
    }

    /**
     * A failure is printed and ends the extraction early, leaving the files already written in
     * place; the caller gets no signal. An empty or null dir does nothing.
     */
    public static void Decompress(String dir, URL url, String exclude) {
        InputStream is = null;
        ZipInputStream zds = null;

        // Если не указан целевой каталог
        if (dir == null || dir.length() == 0)
            return;

        try {
            // Создаём объект целевого каталога
            File s = new File(dir);
            // Если целевой каталог не существует
            // В любом случае дальше нам потребуется его создать
            s.mkdir();

            // Получаем входящий поток ZIP архива
            is = url.openStream();
            zds = new ZipInputStream(is);

            // В цикле проходим по элементам ZIP архива
            ZipEntry ze;
            while ((ze = zds.getNextEntry()) != null) {
                // Формируем итоговое имя файла/каталога
                String name = dir + "/" + ze.getName();
                // Exclusion is checked on the entry name, not the full target path.
                if (exclude.contains(ze.getName())){
                    zds.closeEntry();
                    continue;
                }

                // Элементы, ведущие за пределы целевого каталога, пропускаем
                if (!new File(name).getCanonicalPath().startsWith(s.getCanonicalPath() + File.separator)) {
                    // The canonical-path check rejects names like ../x that would resolve outside
                    // dir; because the prefix includes the separator, an entry resolving to dir
                    // itself is rejected too.
                    zds.closeEntry();
                    continue;
                }

                if (!ze.isDirectory()) {
                    // Переходим к записи в файл
                    CreateFolderForFile(name);
                    // Переливаем содержимое в выходящий файл
                    try (FileOutputStream fout = new FileOutputStream(name)) {
                        byte[] buffer = new byte[BUFF_SIZE];
                        int c;
                        // zds.read returns data of the current entry only and stops at its end.
                        while ((c = zds.read(buffer)) > 0)
                            fout.write(buffer, 0, c);
                    }
                } else {
                    // Заводим каталог в итоговой папке
                    CreateFolder(name);
                }

                // Закрываем текущий элемент и переходим к следующему
                zds.closeEntry();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null)
                    is.close();
                if (zds != null)
                    zds.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

}
