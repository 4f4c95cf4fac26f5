/*
 * Polls a file on a Swing timer and calls a listener whenever its length or modification time
 * differs from the last values seen.
 */
package common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Timer;

public class FileChangeWatcher
{
    private final File file;
    private Timer timer;
    private long lastModified;
    private long size;

    public FileChangeWatcher(File file)
    {
        if(file == null)
            throw new IllegalArgumentException("file must not be null.");
        this.file = file;
    }

    /**
     * The baseline is taken here; a second call before stopWatching throws, and stopWatching
     * allows watching to start again.
     */
    public void startWatching(int interval, final ActionListener listener)
    {
        if(timer != null)
            throw new IllegalStateException("Already watching.");
        lastModified = file.lastModified();
        size = file.length();
        timer = new Timer(interval, new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // A missing file reports 0 for both values, so deletion counts as a change; the
                // listener runs before the baseline is refreshed.
                if(size != getFile().length() || lastModified != getFile().lastModified())
                {
                    listener.actionPerformed(e);
                    size = getFile().length();
                    lastModified = getFile().lastModified();
                }
            }
        });
        timer.start();
    }

    public void stopWatching()
    {
        if(timer != null)
        {
            timer.stop();
            timer = null;
        }
    }

    public File getFile()
    {
        return file;
    }
}
