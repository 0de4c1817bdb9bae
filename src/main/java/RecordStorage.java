/*
 * Keeps one saved record in a named MIDP RecordStore. Callers write fields through out into the
 * in-memory buffer and then call save. save stores the bytes as record 1, or, if that fails, opens
 * the store with creation allowed and appends them. load reopens the store and exposes the first
 * enumerated record through input. Every RMS failure is swallowed, so load reports success only
 * through its return value.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordStorage
{

    public RecordStore store;
    public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public DataOutputStream out;
    public DataInputStream input;
    String name;

    public RecordStorage(String name)
    {
        out = new DataOutputStream(buffer);
        input = null;
        this.name = name;
        try
        {
            // Opens an existing store only; if none exists, store stays null and save takes its
            // creating path.
            store = RecordStore.openRecordStore(this.name, false);
        }
        catch(Exception ex) { }
    }

    public final void close()
    {
        try
        {
            store.closeRecordStore();
            store = null;
        }
        catch(Exception ex) { }
    }

    public final void save()
    {
        try
        {
            byte bytes[] = buffer.toByteArray();
            store.setRecord(1, bytes, 0, bytes.length);
        }
        catch(Exception ex)
        {
            try
            {
                byte bytes[] = buffer.toByteArray();
                store = RecordStore.openRecordStore(name, true);
                // This path is taken both when store is null and when setRecord throws.
                store.addRecord(bytes, 0, bytes.length);
            }
            catch(Exception ex2) { }
        }
        finally
        {
            // Both streams are closed after either path.
            try
            {
                out.close();
                buffer.close();
            }
            catch(Exception ex3) { }
        }
    }

    public final boolean load()
    {
        RecordEnumeration recordenumeration = null;
        input = null;
        try
        {
            store = RecordStore.openRecordStore(name, false);
            recordenumeration = store.enumerateRecords(null, null, false);
            byte bytes[] = recordenumeration.nextRecord();
            input = new DataInputStream(new ByteArrayInputStream(bytes));
            return true;
        }
        catch(Exception ex)
        {
            return false;
        }
    }
}
