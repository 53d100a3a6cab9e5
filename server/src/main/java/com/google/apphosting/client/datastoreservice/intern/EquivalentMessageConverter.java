package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.common.base.Converter;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;

/**
 * Converts between two message types that share a wire format, through their serialized bytes.
 */
final class EquivalentMessageConverter {
  private EquivalentMessageConverter() {
  }

  /**
   * Creates a converter that parses each message's bytes as the other type.
   */
  static <A extends MessageLite, B extends MessageLite> Converter<A, B> create(
      Parser<A> aParser, Parser<B> bParser) {
    return new Converter<A, B>() {
      @Override
      protected B doForward(A a) {
        return reparse(a, bParser);
      }

      @Override
      protected A doBackward(B b) {
        return reparse(b, aParser);
      }
    };
  }

  private static <T extends MessageLite> T reparse(MessageLite message, Parser<T> parser) {
    try {
      return parser.parseFrom(message.toByteString());
    } catch (InvalidProtocolBufferException e) {
      throw new IllegalArgumentException("The messages are not equivalent.", e);
    }
  }
}
