package lcf.clock;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;

public abstract class SoundPlay {
    public static String HourMessageSoundFileName = "";

    private static Thread td;
    private static final MediaPlayer mMedia = new MediaPlayer();

    /**
     * Volume 0..100 is scaled to the player's 0..1 range: 50 gives 0.5. Channel 1 is alarm, 2
     * notification, 3 system, anything else music. A single static player is shared, so a new call
     * waits for the previous thread to finish preparing, then resets the player.
     */
    public static void Play(final Context context, final int Volume, final int Channel) {
        if (td != null) {
            td.interrupt();
            try {
                td.join();
            } catch (InterruptedException ignored) {
            }
            mMedia.reset();
        }

        td = new Thread() {
            @Override
            public void run() {
                float level = Volume / 100f;
                if (Channel == 1) mMedia.setAudioStreamType(AudioManager.STREAM_ALARM);
                else if (Channel == 2) mMedia.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                else if (Channel == 3) mMedia.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                else mMedia.setAudioStreamType(AudioManager.STREAM_MUSIC);

                mMedia.setVolume(level, level);//громкость воспроизведения файла от 0 до 1
                File mSoundFile = new File(HourMessageSoundFileName);
                AssetFileDescriptor fD = null;
                FileInputStream fIS = null;
                // An existing file at HourMessageSoundFileName takes precedence; otherwise the
                // bundled raw sound plays.
                if (mSoundFile.exists()) { // считаем что пользователь выбрал другой файл
                    try {
                        fIS = new FileInputStream(mSoundFile);
                        mMedia.setDataSource(fIS.getFD());
                        mMedia.prepare();
                    } catch (Exception E) {
                        E.printStackTrace();
                        return; // an unprepared player cannot start
                    } finally {
                        // MediaPlayer allows closing the descriptor once setDataSource returns, so
                        // closing after prepare leaves playback intact.
                        if (fIS != null) {
                            try {
                                fIS.close();
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                    }
                } else { // значит использую стандартный звук
                    try {
                        fD = context.getResources().openRawResourceFd(R.raw.hour_message);
                        mMedia.setDataSource(fD.getFileDescriptor(), fD.getStartOffset(), fD.getLength());
                        mMedia.prepare();
                    } catch (Exception E) {
                        E.printStackTrace();
                        return; // an unprepared player cannot start
                    } finally {
                        if (fD != null) {
                            try {
                                fD.close();
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                    }
                }
                mMedia.start();
            }
        };
        td.start();
    }
}
