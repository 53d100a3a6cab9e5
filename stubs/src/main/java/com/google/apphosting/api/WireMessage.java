// Stand-in support for the hosting runtime's mutable v3 messages: the base class through which
// they implement the repackaged MessageLite and read and write protobuf wire format.
package com.google.apphosting.api;

import com.google.appengine.repackaged.com.google.protobuf.AbstractParser;
import com.google.appengine.repackaged.com.google.protobuf.ByteString;
import com.google.appengine.repackaged.com.google.protobuf.CodedInputStream;
import com.google.appengine.repackaged.com.google.protobuf.CodedOutputStream;
import com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistryLite;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.appengine.repackaged.com.google.protobuf.WireFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.function.Supplier;

/**
 * A mutable message whose subclasses write their set fields with
 * {@link #writeTo(CodedOutputStream)} and read them back one by one with {@link #mergeField}.
 * Two messages of the same class are equal when they serialize to the same bytes.
 */
public abstract class WireMessage implements MessageLite {
  private final Supplier<? extends WireMessage> factory;

  /**
   * @param factory Creates an empty message of the subclass.
   */
  protected WireMessage(Supplier<? extends WireMessage> factory) {
    this.factory = factory;
  }

  /**
   * Reads the value of field {@code fieldNumber} from {@code input} into this message.
   *
   * @return {@code false} if the field is unknown, so that the caller skips it.
   */
  protected abstract boolean mergeField(int fieldNumber, CodedInputStream input)
      throws IOException;

  /**
   * Reads fields from {@code input} into this message until its end or limit.
   */
  public void mergeFrom(CodedInputStream input) throws IOException {
    for (int tag = input.readTag(); tag != 0; tag = input.readTag()) {
      if (!mergeField(WireFormat.getTagFieldNumber(tag), input)) {
        input.skipField(tag);
      }
    }
  }

  /**
   * Reads a length-delimited field from {@code input} into {@code message}.
   */
  protected static void readMessage(CodedInputStream input, WireMessage message)
      throws IOException {
    int oldLimit = input.pushLimit(input.readRawVarint32());
    message.mergeFrom(input);
    input.popLimit(oldLimit);
  }

  /**
   * Returns a parser that reads into messages made by {@code factory}.
   */
  protected static <M extends WireMessage> Parser<M> parser(Supplier<M> factory) {
    return new AbstractParser<M>() {
      @Override
      public M parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        M message = factory.get();
        try {
          message.mergeFrom(input);
        } catch (InvalidProtocolBufferException e) {
          throw e;
        } catch (IOException e) {
          throw new InvalidProtocolBufferException(e);
        }
        return message;
      }
    };
  }

  @Override
  public byte[] toByteArray() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      CodedOutputStream output = CodedOutputStream.newInstance(bytes);
      writeTo(output);
      output.flush();
    } catch (IOException e) {
      throw new IllegalStateException("Writing to a byte array failed.", e);
    }
    return bytes.toByteArray();
  }

  @Override
  public int getSerializedSize() {
    return toByteArray().length;
  }

  @Override
  public ByteString toByteString() {
    return ByteString.copyFrom(toByteArray());
  }

  @Override
  public void writeTo(OutputStream output) throws IOException {
    output.write(toByteArray());
  }

  @Override
  public void writeDelimitedTo(OutputStream output) throws IOException {
    CodedOutputStream codedOutput = CodedOutputStream.newInstance(output);
    codedOutput.writeByteArrayNoTag(toByteArray());
    codedOutput.flush();
  }

  @Override
  public Parser<? extends MessageLite> getParserForType() {
    return parser(factory);
  }

  @Override
  public MessageLite getDefaultInstanceForType() {
    return factory.get();
  }

  @Override
  public boolean isInitialized() {
    return true;
  }

  @Override
  public Builder newBuilderForType() {
    throw new UnsupportedOperationException("Mutable messages have no builders.");
  }

  @Override
  public Builder toBuilder() {
    throw new UnsupportedOperationException("Mutable messages have no builders.");
  }

  @Override
  public boolean equals(Object other) {
    return other != null && other.getClass() == getClass()
        && Arrays.equals(toByteArray(), ((WireMessage) other).toByteArray());
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(toByteArray());
  }
}
