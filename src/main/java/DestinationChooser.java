/**
 * Asks the user, in the MIDlet's list dialog, for the folder a download is written to
 * (download?locationMode=user). Bound through SceneRunner.initBrowserTool: session is the
 * platform the Downloader talks through.
 */
public final class DestinationChooser extends MediaBinding {

    /** Returns the chosen folder ("c:/music/" form), or null when the user cancels. */
    public final String choose() {
        // Without a bound platform this acts like a cancel.
        if (!this.bound) return null;
        String[] folders = { Downloader.musicDir, Downloader.picturesDir, Downloader.videosDir, Downloader.otherDir };
        int[] keys = { 0, 1, 2, 3 };
        int[] matched = this.midlet.showList(null, keys, folders, new int[] { 0, 1 });
        this.midlet.setEnabled(true);
        // matched[0] is the index of the chosen folder; a matched[1] other than 0 means the user
        // cancelled.
        return matched[1] == 0 ? folders[matched[0]] : null;
    }
}
