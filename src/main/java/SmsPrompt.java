import javax.microedition.rms.RecordStore;

/**
 * An SMS purchase prompt. sent counts the messages that went out; it is kept in a record store
 * under the prompt's name, so an activation lasts across restarts.
 */
public final class SmsPrompt {
    public byte sent;
    public byte total;
    public String[] wrappedLines;
    private String name;

    /**
     * state is the game state that shows this prompt.
     */
    public SmsPrompt(String name, byte total, byte state, String[] wrappedLines) {
        this.name = name;
        this.total = total;
        this.wrappedLines = wrappedLines;
    }

    /**
     * Back to the stored count, 0 when none is stored.
     */
    public void reset() {
        sent = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                sent = store.getRecord(1)[0];
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts one more sent message and stores the count. True once all total are sent.
     */
    public boolean isComplete() {
        sent++;
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = {sent};
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, 1);
            } else {
                store.setRecord(1, data, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sent >= total;
    }
}
