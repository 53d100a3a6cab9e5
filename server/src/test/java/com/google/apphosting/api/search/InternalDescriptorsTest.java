/*
 * Checks that each generated descriptor holder's static initializer builds a FileDescriptor with
 * the expected proto file name and exactly the expected dependencies, in order. The last assertion
 * goes further: a field type in the search service file must resolve to the same document file
 * that DocumentPbInternalDescriptors built, so links between files point at that shared
 * descriptor.
 */
package com.google.apphosting.api.search;

import static org.junit.Assert.assertEquals;

import com.google.appengine.api.capabilities.CapabilitiesPbInternalDescriptors;
import com.google.appengine.api.capabilities.CapabilityServicePbInternalDescriptors;
import com.google.appengine.api.images.ImagesServicePbInternalDescriptors;
import com.google.appengine.repackaged.com.google.appengine.api.search.SearchServicePbInternalDescriptors;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.FileDescriptor;
import com.google.appengine.repackaged.com.google.storage.onestore.v3.proto2api.OnestoreEntityInternalDescriptors;
import com.google.appengine.tools.appstats.StatsProtosInternalDescriptors;

import java.util.List;

import org.junit.Test;

/**
 * Tests that each descriptor holder builds its file descriptor, linked to its dependencies.
 */
public class InternalDescriptorsTest {
  @Test
  public void descriptorsBuildAndLink() {
    // Passing no dependencies asserts that the file depends on nothing, since getDependencies is
    // then compared with an empty list.
    assertDescriptor(CapabilitiesPbInternalDescriptors.descriptor,
        "apphosting/base/capabilities.proto");
    assertDescriptor(CapabilityServicePbInternalDescriptors.descriptor,
        "apphosting/api/capabilities/capability_service.proto",
        CapabilitiesPbInternalDescriptors.descriptor);
    assertDescriptor(ImagesServicePbInternalDescriptors.descriptor,
        "apphosting/api/images/images_service.proto");
    assertDescriptor(OnestoreEntityInternalDescriptors.descriptor,
        "storage/onestore/v3/entity.proto");
    assertDescriptor(StatsProtosInternalDescriptors.descriptor,
        "apphosting/ext/appstats/datamodel.proto",
        OnestoreEntityInternalDescriptors.descriptor);
    assertDescriptor(SearchServicePbInternalDescriptors.descriptor,
        "apphosting/api/search/search_service.proto",
        DocumentPbInternalDescriptors.descriptor);
    // The document field of SearchResult takes its message type from the dependency, so that
    // type's file must equal the descriptor that DocumentPbInternalDescriptors holds.
    assertEquals(DocumentPbInternalDescriptors.descriptor, SearchServicePbInternalDescriptors
        .descriptor.findMessageTypeByName("SearchResult").findFieldByName("document")
        .getMessageType().getFile());
  }

  private static void assertDescriptor(
      FileDescriptor descriptor, String name, FileDescriptor... dependencies) {
    assertEquals(name, descriptor.getName());
    // List equality checks order and count as well as members, so an extra, missing or reordered
    // dependency fails.
    assertEquals(List.of(dependencies), descriptor.getDependencies());
  }
}
