/*
 * Builds one protobuf file descriptor the first time this class is initialized and publishes it
 * through a static field. The static block passes a serialized descriptor, held as Java string
 * chunks, to the protobuf runtime together with the one descriptor it depends on. The runtime
 * joins and parses the chunks, resolves cross-file type references against that dependency, and
 * then calls back into an assigner that stores the finished result. Callers need no setup call:
 * the first access to the class runs the build, and any later read of the field sees the built
 * descriptor.
 */
package com.google.appengine.repackaged.com.google.appengine.api.search;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors;
import com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistry;
import com.google.apphosting.api.search.DocumentPbInternalDescriptors;

/**
 * Has no instance state or methods; it is only a holder for the static descriptor and the
 * initializer that fills it in.
 */
public class SearchServicePbInternalDescriptors {
    /**
     * Stays null until the assigner callback below runs during class initialization, and is then
     * set once to the root descriptor. It cannot be declared final, because Java forbids assigning
     * a static final field from inside an inner class method such as the callback.
     */
    public static Descriptors.FileDescriptor descriptor;

    static {
        // internalBuildGeneratedFileFrom returns nothing, so this callback is the only path by
        // which the built descriptor reaches the static field.
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    // The runtime invokes this once, after parsing and cross-linking have
                    // succeeded. If the build fails, it is never reached and the field stays null.
                    public ExtensionRegistry assignDescriptors(
                            Descriptors.FileDescriptor root) {
                        // The root arrives fully linked, so its references to types declared in
                        // the dependency already point at the dependency's own descriptor objects.
                        descriptor = root;
                        // Returning null tells the runtime that no extension registry is needed.
                        // The descriptor is then kept exactly as first parsed, and the bytes are
                        // not parsed a second time to fill in extension-based options.
                        return null;
                    }
                };
        // The runtime joins these chunks end to end before parsing, so a split point carries no
        // meaning and may fall inside a name or a field. For example, the first chunk ends in the
        // middle of one field's encoding and the second chunk continues it. Each char holds one
        // byte value from 0 to 255, written mostly as octal escapes. The bytes carry their own
        // embedded length fields, so hand-editing any text without adjusting those lengths
        // corrupts the parse.
        String[] descriptorData = {
                "\n*apphosting/api/search/search_service.proto\022\napphos" +
                        "ting\032\"storage/onestore/v3/document.proto" +
                        "\"~\n\022SearchServiceError\"h\n\tErrorCode\022\006\n\002OK" +
                        "\020\000\022\023\n\017INVALID_REQUEST\020\001\022\023\n\017TRANSIENT_ERRO" +
                        "R\020\002\022\022\n\016INTERNAL_ERROR\020\003\022\025\n\021PERMISSION_DEN" +
                        "IED\020\004\"]\n\rRequestStatus\0226\n\004code\030\001 \002(\0162(.a" +
                        "pphosting.SearchServiceError.ErrorCode\022\024" +
                        "\n\ferror_detail\030\002 ",
                "\001(\t\"\370\002\n\tIndexSpec\022\f\n\004name\030\001 \002(\t\022D\n\013consi" +
                        "stency\030\002 \001(\0162!.apphosting.IndexSpec.Cons" +
                        "istency:\014PER_DOCUMENT\022\021\n\tnamespace\030\003 \001(\t" +
                        "\022\017\n\007version\030\004 \001(\005\0224\n\006source\030\005 \001(\0162\034.appho" +
                        "sting.IndexSpec.Source:\006SEARCH\0222\n\004mode\030\006" +
                        " \001(\0162\032.apphosting.IndexSpec.Mode:\010PRIORIT" +
                        "Y\"+\n\013Consistency\022\n\n\006GLOBAL\020\000\022\020\n\014PER_DOCU" +
                        "MENT\020\001\"6\n\006Source\022\n\n\006SEARCH\020\000\022\r\n\tDATASTORE" +
                        "\020\001\022\021\n\rCLOUD_STORAGE\020\002\"$\n\004Mode\022\f\n\bPRIORITY" +
                        "\020\000\022\016\n\nBACKGROUND\020\001\"j\n\rIndexMetadata\022)\n\ni",
                "ndex_spec\030\001 \002(\0132\025.apphosting.IndexSpec\022.\n" +
                        "\005field\030\002 \003(\0132\037.storage_onestore_v3.FieldT" +
                        "ypes\"\367\001\n\023IndexDocumentParams\022/\n\010document" +
                        "\030\001 \003(\0132\035.storage_onestore_v3.Document\022O\n" +
                        "\tfreshness\030\002 \001(\0162).apphosting.IndexDocum" +
                        "entParams.Freshness:\rSYNCHRONOUSLYB\002\030\001\022)" +
                        "\n\nindex_spec\030\003 \002(\0132\025.apphosting.IndexSpe" +
                        "c\"3\n\tFreshness\022\021\n\rSYNCHRONOUSLY\020\000\022\023\n\017WHE" +
                        "N_CONVENIENT\020\001\"W\n\024IndexDocumentRequest\022/" +
                        "\n\006params\030\001 \002(\0132\037.app",
                "hosting.IndexDocumentParams\022\016\n\006app_id\030\003 " +
                        "\001(\f\"R\n\025IndexDocumentResponse\022)\n\006status\030\001" +
                        " \003(\0132\031.apphosting.RequestStatus\022\016\n\006doc_id" +
                        "\030\002 \003(\t\"Q\n\024DeleteDocumentParams\022\016\n\006doc_id" +
                        "\030\001 \003(\t\022)\n\nindex_spec\030\002 \002(\0132\025.apphosting.I" +
                        "ndexSpec\"Y\n\025DeleteDocumentRequest\0220\n\006par" +
                        "ams\030\001 \002(\0132 .apphosting.DeleteDocumentPar" +
                        "ams\022\016\n\006app_id\030\003 \001(\f\"C\n\026DeleteDocumentResp" +
                        "onse\022)\n\006status\030\001 \003(\0132\031.apphosting.Request",
                "Status\"\236\001\n\023ListDocumentsParams\022)\n\nindex_s" +
                        "pec\030\001 \002(\0132\025.apphosting.IndexSpec\022\024\n\fstart" +
                        "_doc_id\030\002 \001(\t\022\037\n\021include_start_doc\030\003 \001(\010" +
                        ":\004true\022\022\n\005limit\030\004 \001(\005:\003100\022\021\n\tkeys_only\030\005" +
                        " \001(\010\"W\n\024ListDocumentsRequest\022/\n\006params\030\001" +
                        " \002(\0132\037.apphosting.ListDocumentsParams\022\016\n" +
                        "\006app_id\030\002 \001(\f\"s\n\025ListDocumentsResponse\022)" +
                        "\n\006status\030\001 \002(\0132\031.apphosting.RequestStatu" +
                        "s\022/\n\010document\030\002 \003(\0132\035.storage_onestore_v3" +
                        ".Document\"\355\001\n\021ListIndexesParams\022\024\n\ffetch",
                "_schema\030\001 \001(\010\022\021\n\005limit\030\002 \001(\005:\00220\022\021\n\tnames" +
                        "pace\030\003 \001(\t\022\030\n\020start_index_name\030\004 \001(\t\022!\n\023i" +
                        "nclude_start_index\030\005 \001(\010:\004true\022\031\n\021index_" +
                        "name_prefix\030\006 \001(\t\022\016\n\006offset\030\007 \001(\005\0224\n\006sour" +
                        "ce\030\010 \001(\0162\034.apphosting.IndexSpec.Source:\006S" +
                        "EARCH\"S\n\022ListIndexesRequest\022-\n\006params\030\001 " +
                        "\002(\0132\035.apphosting.ListIndexesParams\022\016\n\006ap" +
                        "p_id\030\003 \001(\f\"s\n\023ListIndexesResponse\022)\n\006sta" +
                        "tus\030\001 \002(\0132\031.apphosting.RequestStatus\0221\n\016",
                "index_metadata\030\002 \003(\0132\031.apphosting.IndexMe" +
                        "tadata\"u\n\022DeleteSchemaParams\0224\n\006source\030\001 " +
                        "\001(\0162\034.apphosting.IndexSpec.Source:\006SEARCH" +
                        "\022)\n\nindex_spec\030\002 \003(\0132\025.apphosting.IndexS" +
                        "pec\"U\n\023DeleteSchemaRequest\022.\n\006params\030\001 \002(" +
                        "\0132\036.apphosting.DeleteSchemaParams\022\016\n\006app" +
                        "_id\030\003 \001(\f\"A\n\024DeleteSchemaResponse\022)\n\006stat" +
                        "us\030\001 \003(\0132\031.apphosting.RequestStatus\"}\n\010So" +
                        "rtSpec\022\027\n\017sort_expression\030\001 \002(\t\022\035\n\017sort_" +
                        "descending\030\002 \001(\010:\004true\022\032\n\022default_value_",
                "text\030\004 \001(\t\022\035\n\025default_value_numeric\030\005 \001(\001" +
                        "\"\267\001\n\nScorerSpec\022;\n\006scorer\030\001 \001(\0162\035.appho" +
                        "sting.ScorerSpec.Scorer:\014MATCH_SCORER\022\023\n" +
                        "\005limit\030\002 \001(\005:\0041000\022\037\n\027match_scorer_parame" +
                        "ters\030\t \001(\t\"6\n\006Scorer\022\032\n\026RESCORING_MATCH_" +
                        "SCORER\020\000\022\020\n\014MATCH_SCORER\020\002\"\177\n\tFieldSpec\022" +
                        "\f\n\004name\030\001 \003(\t\0224\n\nexpression\030\002 \003(\n2 .appho" +
                        "sting.FieldSpec.Expression\032.\n\nExpressio" +
                        "n\022\f\n\004name\030\003 \002(\t\022\022\n\nexpression\030\004 \002(\t\"\224\004\n\014S" +
                        "earchParams\022)\n\nindex_spec\030\001 \002(\0132\025.apphost",
                "ing.IndexSpec\022\r\n\005query\030\002 \002(\t\022\016\n\006cursor\030\004 " +
                        "\001(\t\022\016\n\006offset\030\013 \001(\005\022>\n\013cursor_type\030\005 \001(\016" +
                        "2#.apphosting.SearchParams.CursorType:\004N" +
                        "ONE\022\021\n\005limit\030\006 \001(\005:\00220\022#\n\026matched_count_a" +
                        "ccuracy\030\007 \001(\005:\003100\022\'\n\tsort_spec\030\010 \003(\0132\024.a" +
                        "pphosting.SortSpec\022+\n\013scorer_spec\030\t \001(\0132" +
                        "\026.apphosting.ScorerSpec\022)\n\nfield_spec\030\n " +
                        "\001(\0132\025.apphosting.FieldSpec\022\021\n\tkeys_only\030\014" +
                        " \001(\010\022B\n\014parsing_mode\030\r \001(\016",
                "2$.apphosting.SearchParams.ParsingMode:\006S" +
                        "TRICT\"2\n\nCursorType\022\010\n\004NONE\020\000\022\n\n\006SINGLE\020" +
                        "\001\022\016\n\nPER_RESULT\020\002\"&\n\013ParsingMode\022\n\n\006STRIC" +
                        "T\020\000\022\013\n\007RELAXED\020\001\"I\n\rSearchRequest\022(\n\006para" +
                        "ms\030\001 \002(\0132\030.apphosting.SearchParams\022\016\n\006ap" +
                        "p_id\030\003 \001(\f\"\216\001\n\014SearchResult\022/\n\010document\030" +
                        "\001 \002(\0132\035.storage_onestore_v3.Document\022.\n\n" +
                        "expression\030\004 \003(\0132\032.storage_onestore_v3.F" +
                        "ield\022\r\n\005score\030\002 \003(\001\022\016\n\006cursor\030\003 \001(\t\"\214\001\n\016" +
                        "SearchResponse\022(\n\006result\030\001 \003(\0132\030.appho",
                "sting.SearchResult\022\025\n\rmatched_count\030\002 \002(" +
                        "\003\022)\n\006status\030\003 \002(\0132\031.apphosting.RequestSta" +
                        "tus\022\016\n\006cursor\030\004 \001(\t2\204\004\n\rSearchService\022V\n\r" +
                        "IndexDocument\022 .apphosting.IndexDocument" +
                        "Request\032!.apphosting.IndexDocumentRespon" +
                        "se\"\000\022Y\n\016DeleteDocument\022!.apphosting.Delet" +
                        "eDocumentRequest\032\".apphosting.DeleteDocu" +
                        "mentResponse\"\000\022V\n\rListDocuments\022 .apphos" +
                        "ting.ListDocumentsRequest\032!.apphosting.L" +
                        "istDocumentsResponse\"\000\022P\n\013ListIndexes\022\036.",
                "apphosting.ListIndexesRequest\032\037.apphosti" +
                        "ng.ListIndexesResponse\"\000\022A\n\006Search\022\031.appho" +
                        "sting.SearchRequest\032\032.apphosting.SearchR" +
                        "esponse\"\000\022S\n\014DeleteSchema\022\037.apphosting.De" +
                        "leteSchemaRequest\032 .apphosting.DeleteSch" +
                        "emaResponse\"\000B8\n\037com.google.appengine.api" +
                        ".search\020\001 \001(\002B\017SearchServicePb"};
        // The dependency array must hold every file descriptor that the serialized data imports,
        // in import order, because type references are resolved against it by position and name.
        // Reading DocumentPbInternalDescriptors.descriptor here triggers that class's static
        // initializer first, so its descriptor is built before this one is parsed. A parse or
        // validation failure makes the runtime throw IllegalArgumentException. Escaping a static
        // initializer, that surfaces as ExceptionInInitializerError, and any later use of this
        // class then fails with NoClassDefFoundError.
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
                descriptorData, new Descriptors.FileDescriptor[]{
                        DocumentPbInternalDescriptors.descriptor
                }, assigner);
    }
}
