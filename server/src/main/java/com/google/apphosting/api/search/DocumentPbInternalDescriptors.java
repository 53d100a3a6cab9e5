package com.google.apphosting.api.search;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors.FileDescriptor;
import com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistry;

/**
 * Contains descriptor(s) for the "storage/onestore/v3/document.proto" proto file: the message
 * types Document, Field and FieldTypes of package storage_onestore_v3.
 */
public class DocumentPbInternalDescriptors {
  /**
   * Holds the FileDescriptor for "storage/onestore/v3/document.proto" proto file.
   */
  public static FileDescriptor descriptor;
  static {
    String[] descriptorData = { "\n\"storage/onestore/v3/document.proto\022\023st"
        + "orage_onestore_v3\"\n\n\010Document\"\007\n\005Field\"\014"
        + "\n\nFieldTypes" };
    FileDescriptor.InternalDescriptorAssigner assigner =
        new FileDescriptor.InternalDescriptorAssigner() {
          public ExtensionRegistry assignDescriptors(FileDescriptor root) {
            descriptor = root;
            return null;
          }
        };
    FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
        new FileDescriptor[] {
        }, assigner);
  }
}
