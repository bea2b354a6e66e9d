/*
 * Keeps a fixed number of slots, each holding a media Player built from sound bytes with a MIME
 * type chosen from a type code. loadResource or loadBytes fills a slot, queuePlayer marks a slot
 * as pending if its priority allows, and run stops the current sound and starts the pending one.
 * The pending index, current index and current player are shared between these synchronized
 * methods. The owner's soundOn setting and the disposed flag gate every load and play.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// SOUND
public final class SoundManager implements Runnable, PlayerListener
{
    public final synchronized void dispose()
    {
        if (!disposed)
        {
            // The flag is set before the slots are released, so later loads return early and
            // isEnabled reports false from then on.
            disposed = true; releaseSlot(-1);
        }
    }

    public final boolean isEnabled()
    {
        // owner.syncSettings(false) is called on every check, before soundOn is read.
        owner.syncSettings(false);

        if (disposed || !owner.soundOn) return false;
        return true;
    }

    public final void setEnabled(boolean on)
    {
        // Acts only when the state changes. Once disposed, isEnabled is always false, so
        // setEnabled(true) stores soundOn but sound stays off.
        if (isEnabled() != on)
        {
            stopPlayback(); owner.soundOn = on; owner.syncSettings(true);
        }
    }

    private static String mimeTypeFor(byte type)
    {
        // Only the codes 1, 3 and 9 have their own types; every other byte, including unknown
        // ones, falls back to MIDI.
        if (type == 1) return "audio/x-wav";
        else if (type == 3) return "audio/amr";
        else if (type == 9) return "audio/imelody";

        return "audio/midi";
    }

    private DownloadTask owner;

    /**
     * Set when stopPlayback stops a started player, and cleared when a player reports
     * END_OF_MEDIA.
     */
    public boolean stopRequested = false;

    /**
     * Set only when start succeeds. stopPlayback never resets it, so it keeps the last slot that
     * was started.
     */
    public int playingIndex = -1;

    public SoundManager(final DownloadTask owner, final int slotCount)
    {
        this.owner = owner;
        pendingIndex  = currentIndex = -1;
        this.slotCount = slotCount;

        loopCounts = new int[slotCount];
        priorities  = new int[slotCount];
        players  = new Player[slotCount];

        owner.soundManager = this;
    }

    public final synchronized void run()
    {
        if (!isEnabled() || pendingIndex < 0)
            return;

        int playerIndex  = pendingIndex;

        // Get rid of any old player:
        if (currentIndex >= 0) stopPlayback();

        // Pending is cleared before the attempts, so a failed prefetch or start drops the request
        // instead of retrying it.
        pendingIndex = -1;

        Player p  = players[playerIndex];

        // Prefetch/start player:
        try
        {
            p.prefetch();
        }
        catch (Throwable ex) { return; }

        try
        {
            // A failed rewind or loop-count call is ignored and the player is still started.
            p.setMediaTime(0);
        }
        catch (Throwable ex) {}

        try
        {
            p.setLoopCount(loopCounts[playerIndex]);
        }
        catch (Throwable ex) {}

        try
        {
            p.start(); playingIndex = playerIndex;
        }
        catch (Throwable ex) { return; }

        // These are set only after start succeeds, so a failure leaves no current sound.
        currentIndex = playerIndex;
        currentPlayer  = p;
    }


    /**
     * The index must be within 0..slotCount-1. Only the low 10 bits of resourceId select the type;
     * for example, 1027 & 1023 = 3, while getResourceData gets the full id.
     */
    public final synchronized void loadResource(final int index, final int resourceId, final int loopCount, final int priority)
    {
        if (disposed) return;

        // Get rid of any existing resource in this slot:
        if (players[index] != null) releaseSlot(index);

        loopCounts[index] = loopCount;
        priorities[index]  = priority;

        try
        {
            byte[]      resourceData = owner.getResourceData(resourceId);
            players[index] = Manager.createPlayer(new ByteArrayInputStream(resourceData),
                    mimeTypeFor(owner.resourceTypes[resourceId & ((1 << 10) - 1)]));

            players[index].addPlayerListener(this);

            players[index].realize();
            players[index].prefetch();
        }
        catch (Throwable ex) {}
    }


    public final synchronized void loadBytes(final int index, final byte[] resourceData, final byte type, final int loopCount, final int priority)
    {
        if (disposed) return;

        // Get rid of any existing resource in this slot:
        if (players[index] != null) releaseSlot(index);

        loopCounts[index] = loopCount;
        priorities[index] = priority;
        try
        {
            players[index] = Manager.createPlayer(new ByteArrayInputStream(resourceData), mimeTypeFor(type));
            players[index].addPlayerListener(this);

            players[index].realize();
            players[index].prefetch();
        }
        catch (Throwable ex) { return; }
    }

    public final synchronized void releaseSlot(int slot)
    {
        // -1 releases every slot; any other value must be a valid slot.
        if (slot == -1)
        {
            for (int i = 0; i < slotCount; i++)
            {
                releaseSlot(i);
            }
            return;
        }

        // May have playing or pending resource:
        if (currentIndex == slot || pendingIndex == slot) stopPlayback();

        // Release slot:
        if (players[slot] != null)
        {
            players[slot].close();
            players[slot] = null;
        }
    }

    private volatile boolean disposed;
    private int pendingIndex, currentIndex;
    private int[]  priorities;
    private int[]  loopCounts;

    private Player currentPlayer;
    private Player[]  players;
    private int slotCount;

    /**
     * A lower priority than the pending or playing sound is ignored, and an equal priority
     * replaces it.
     */
    public final synchronized void queuePlayer(int index)
    {
        // Only records the slot, and run must be called to start it. A playing sound blocks only
        // while its state is STARTED; once it has ended, any priority can be queued.
        if (!isEnabled() || players[index] == null ||
                (pendingIndex >= 0 && priorities[pendingIndex] > priorities[index]) ||
                (currentPlayer != null && currentPlayer.getState() == Player.STARTED &&
                        priorities[currentIndex] > priorities[index]))
            return;

        pendingIndex = index;
    }

    public final synchronized void stopPlayback()
    {
        if (currentPlayer != null)
        {
            try
            {
                if (currentPlayer.getState() == Player.STARTED)
                {
                    currentPlayer.stop(); stopRequested = true;
                }
            }
            catch (Throwable ex) {}
            currentPlayer = null;
        }

        // Clears the pending index too, so a sound queued but not yet run is dropped.
        pendingIndex  = currentIndex = -1;
    }

    public final void playerUpdate(Player player, String event, Object eventData)
    {
        // This is the only listener event handled; it runs without the object lock.
        if (event == PlayerListener.END_OF_MEDIA)
            stopRequested = false;
    }
}
