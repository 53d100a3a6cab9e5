// Stand-in for the internal datastore's v3 entity messages: references and their paths, in a
// mutable style.
package com.google.storage.onestore.v3;

import com.google.appengine.repackaged.com.google.protobuf.CodedInputStream;
import com.google.appengine.repackaged.com.google.protobuf.CodedOutputStream;
import com.google.apphosting.api.WireMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the v3 entity messages.
 */
public final class OnestoreEntity {
  private OnestoreEntity() {
  }

  /**
   * A reference to an entity or entity group: its app, namespace and path.
   */
  public static class Reference extends WireMessage {
    private String app;
    private String nameSpace;
    private Path path;

    public Reference() {
      super(Reference::new);
    }

    public Reference setApp(String app) {
      this.app = app;
      return this;
    }

    public Reference setNameSpace(String nameSpace) {
      this.nameSpace = nameSpace;
      return this;
    }

    /**
     * Returns the path, which is created empty if there is none yet.
     */
    public Path getMutablePath() {
      if (path == null) {
        path = new Path();
      }
      return path;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
      if (app != null) {
        output.writeString(1, app);
      }
      if (nameSpace != null) {
        output.writeString(2, nameSpace);
      }
      if (path != null) {
        output.writeMessage(3, path);
      }
    }

    @Override
    protected boolean mergeField(int fieldNumber, CodedInputStream input) throws IOException {
      switch (fieldNumber) {
        case 1:
          app = input.readString();
          return true;
        case 2:
          nameSpace = input.readString();
          return true;
        case 3:
          readMessage(input, getMutablePath());
          return true;
        default:
          return false;
      }
    }
  }

  /**
   * A path of elements from the entity group root.
   */
  public static class Path extends WireMessage {
    private final List<Element> elements = new ArrayList<>();

    public Path() {
      super(Path::new);
    }

    /**
     * Appends an empty element and returns it.
     */
    public Element addElement() {
      Element element = new Element();
      elements.add(element);
      return element;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
      for (Element element : elements) {
        output.writeMessage(1, element);
      }
    }

    @Override
    protected boolean mergeField(int fieldNumber, CodedInputStream input) throws IOException {
      if (fieldNumber != 1) {
        return false;
      }
      readMessage(input, addElement());
      return true;
    }

    /**
     * One step of a path: a type with an id, a name, or neither.
     */
    public static class Element extends WireMessage {
      private String type;
      private Long id;
      private String name;

      public Element() {
        super(Element::new);
      }

      public Element setType(String type) {
        this.type = type;
        return this;
      }

      public Element setId(long id) {
        this.id = id;
        return this;
      }

      public Element setName(String name) {
        this.name = name;
        return this;
      }

      @Override
      public void writeTo(CodedOutputStream output) throws IOException {
        if (type != null) {
          output.writeString(1, type);
        }
        if (id != null) {
          output.writeInt64(2, id);
        }
        if (name != null) {
          output.writeString(3, name);
        }
      }

      @Override
      protected boolean mergeField(int fieldNumber, CodedInputStream input) throws IOException {
        switch (fieldNumber) {
          case 1:
            type = input.readString();
            return true;
          case 2:
            id = input.readInt64();
            return true;
          case 3:
            name = input.readString();
            return true;
          default:
            return false;
        }
      }
    }
  }
}
