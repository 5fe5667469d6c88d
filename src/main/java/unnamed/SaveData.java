/*
 * Keeps a 22-byte save block stored as record 1 of the "ra_v1" record store, loading it on
 * construction and writing it all back on save. Keys pack a size in bits 28-30 and a byte offset
 * in the low 16 bits. getByte and setByte use only the offset, while getValue and setValue move
 * little-endian values of the key's size at offset + index * size, clipped at byte 22.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class SaveData {
   private int recordIndex;
   public boolean isNewRecord;
   private byte[] data;

   public SaveData() {
      this.data = new byte[22];
      this.recordIndex = 1;
      this.isNewRecord = false;
      // After load, data holds the stored record, or 22 zero bytes if the store is empty or cannot
      // be opened.
      this.load();
   }

   public void save() {
      RecordStore store = null;

      try {
         // Open failures are ignored, and the method returns with nothing written.
         store = RecordStore.openRecordStore("ra_v1", true);
      } catch (Exception e) {
      }

      if (store == null) {
         return;
      }

      try {
         store.setRecord(this.recordIndex, this.data, 0, this.data.length);
      } catch (Exception e) {
      }

      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }

   private void load() {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("ra_v1", true);
      } catch (Exception e) {
      }

      if (store == null) {
         return;
      }

      try {
         // An empty store gets a zero record, which becomes record 1, the one save overwrites.
         if (store.getNumRecords() == 0) {
            this.isNewRecord = true;
            this.data = null;
            this.data = new byte[22];
            store.addRecord(this.data, 0, 22);
         } else {
            // data takes the stored record's own length; getByte checks that length, while the
            // other accessors bound at 22.
            this.data = store.getRecord(this.recordIndex);
            this.isNewRecord = false;
         }
      } catch (Exception e) {
      }

      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }

   // bits 28-30 of a key give the value's size in bytes
   public int getSize(int key) {
      return key >> 28 & 7;
   }

   // the low 16 bits of a key give its byte offset
   public int getOffset(int key) {
      return key & 65535;
   }

   public byte getByte(int key) {
      int offset = this.getOffset(key);
      return offset < this.data.length ? this.data[offset] : 0;
   }

   // reads a little-endian value of the key's size at the given index
   public int getValue(int key, int index) {
      int result = 0;
      int size = this.getSize(key);
      int start = this.getOffset(key) + index * size;
      if (start >= 22) {
         return 0;
      } else {
         int pos = start;

         for (int i = 0; pos < 22 && i < size; i++) {
            // Adding 256 and masking turns a signed byte into 0..255. Example: size 2, offset 4,
            // index 1 reads bytes 6 and 7, and 0x34, 0x12 give 0x1234.
            result += (this.data[pos] + 256 & 0xFF) << (i << 3);
            pos++;
         }

         return result;
      }
   }

   public void setByte(byte value, int key) {
      int offset = this.getOffset(key);
      if (offset < 22) {
         this.data[offset] = value;
      }
   }

   // writes a little-endian value of the key's size at the given index
   public void setValue(int value, int key, int index) {
      int size = this.getSize(key);
      int start = this.getOffset(key) + index * size;
      if (start >= 22) {
         return;
      }

      int pos = start;
      int i = 0;

      while (pos < 22 && i < size) {
         // Writes the low byte first: 0x1234 at size 2 stores 0x34 then 0x12, and bytes past 22
         // are dropped.
         this.data[pos] = (byte) (value & 255);
         value >>= 8;
         pos++;
         i++;
      }
   }
}
