/*
 * Builds the list of downloaded podcast files by scanning the app's external Downloads folder and
 * pairing each file with its saved episode record by file name. A file with no saved record gets a
 * new episode titled with the file name and dated by its last-modified time. The saved record list
 * is then rewritten so that it keeps only the records whose file is still present.
 */
package com.zalmevo.tbs.network2;

import android.content.Context;
import android.os.Environment;

import com.zalmevo.tbs.model.PodCastEpisode;
import com.zalmevo.tbs.util.AppUtils;
import com.zalmevo.tbs.util.ListUtils;
import com.zalmevo.tbs.util.PrefStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DownloadFileScanner
{

    /**
     * When context is null, returns an empty list without touching the saved records. Otherwise
     * the stored list is always rewritten, even when the folder is missing or empty, and in that
     * case every saved record is dropped. Files that matched no record are returned but not added
     * to the stored list. A record for exceptFileName is also dropped, because that file is
     * skipped before matching.
     */
    public static List<PodCastEpisode> getDownloadFileList(Context context, String exceptFileName)
    {
        List<PodCastEpisode> fileList = new ArrayList<>();

        if (context == null) return fileList;

        List<PodCastEpisode> oldList = PrefStore.getDownloadedPodCast(context);

        List<PodCastEpisode> newList = new ArrayList<>();

        File targetDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        if (targetDirectory != null && targetDirectory.exists())
        {
            File[] targetFileList = targetDirectory.listFiles();

            if (targetFileList != null && targetFileList.length > 0)
            {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                // Result order follows listFiles, which does not guarantee any particular order.
                for (File targetFile : targetFileList)
                {
                    // directory 는 패스
                    if (targetFile.isDirectory()) continue;

                    // exceptFileName 은 패스
                    if (exceptFileName != null && exceptFileName.equals(targetFile.getName())) continue;

                    // oldList 에 filename 과 일치하는게 있는지 찾음
                    PodCastEpisode episode = ListUtils.first(oldList, row -> AppUtils.equals(row.getDownloadFileName(), targetFile.getName()));


                    // oldList 애 없음...? 새로 만든다.
                    if (episode != null)
                    {
                        newList.add(episode);
                    }
                    else
                    {
                        episode = new PodCastEpisode();
                        // 파일이름과 날짜를 표시해 줌
                        episode.setTitle(targetFile.getName());
                        episode.setDate(dateFormat.format(new Date(targetFile.lastModified())));
                    }

                    // Every returned episode, whether reused or new, gets its path set here, so a
                    // reused record also carries the current path in the list that is saved.
                    episode.setFileUrl(targetFile.getAbsolutePath());

                    // fileList 에 추가
                    fileList.add(episode);
                }
            }
        }

        // 저장!!
        PrefStore.setDownloadedPodCast(context, newList);

        return fileList;
    }
}
