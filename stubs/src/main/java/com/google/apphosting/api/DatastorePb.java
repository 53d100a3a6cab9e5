// Stand-in for the internal datastore's v3 AllocateIds messages, in a mutable style.
package com.google.apphosting.api;

import com.google.appengine.repackaged.com.google.protobuf.CodedInputStream;
import com.google.appengine.repackaged.com.google.protobuf.CodedOutputStream;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.storage.onestore.v3.OnestoreEntity.Reference;

import java.io.IOException;

/**
 * Holds the v3 datastore messages.
 */
public final class DatastorePb {
  private DatastorePb() {
  }

  /**
   * Asks for {@code size} ids for the entity group and kind of the model key.
   */
  public static class AllocateIdsRequest extends WireMessage {
    public static final Parser<AllocateIdsRequest> PARSER = parser(AllocateIdsRequest::new);

    private Reference modelKey;
    private long size;

    public AllocateIdsRequest() {
      super(AllocateIdsRequest::new);
    }

    public Reference getModelKey() {
      return modelKey;
    }

    public AllocateIdsRequest setModelKey(Reference modelKey) {
      this.modelKey = modelKey;
      return this;
    }

    public long getSize() {
      return size;
    }

    public AllocateIdsRequest setSize(long size) {
      this.size = size;
      return this;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
      if (modelKey != null) {
        output.writeMessage(1, modelKey);
      }
      output.writeInt64(2, size);
    }

    @Override
    protected boolean mergeField(int fieldNumber, CodedInputStream input) throws IOException {
      switch (fieldNumber) {
        case 1:
          // A second field 1 on the wire replaces the key read so far; protobuf parsing instead
          // merges repeated occurrences of an embedded message field into the earlier one.
          modelKey = new Reference();
          readMessage(input, modelKey);
          return true;
        case 2:
          size = input.readInt64();
          return true;
        default:
          return false;
      }
    }
  }

  /**
   * The allocated ids, from start to end inclusive.
   */
  public static class AllocateIdsResponse extends WireMessage {
    public static final Parser<AllocateIdsResponse> PARSER = parser(AllocateIdsResponse::new);

    private long start;
    private long end;

    public AllocateIdsResponse() {
      super(AllocateIdsResponse::new);
    }

    public long getStart() {
      return start;
    }

    public AllocateIdsResponse setStart(long start) {
      this.start = start;
      return this;
    }

    public long getEnd() {
      return end;
    }

    public AllocateIdsResponse setEnd(long end) {
      this.end = end;
      return this;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
      output.writeInt64(1, start);
      output.writeInt64(2, end);
    }

    @Override
    protected boolean mergeField(int fieldNumber, CodedInputStream input) throws IOException {
      switch (fieldNumber) {
        case 1:
          start = input.readInt64();
          return true;
        case 2:
          end = input.readInt64();
          return true;
        default:
          return false;
      }
    }
  }
}
