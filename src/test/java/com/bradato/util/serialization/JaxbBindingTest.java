/*
 * Round-trips SDK model objects through JAXB and checks equality afterwards: a schema with
 * properties, patterns and user-defined fields, search documents with typed values, children and
 * shapes, facet requests and responses of several kinds, queries, the typed map and list, and the
 * query and locale adapters. The roundTrip helper marshals each value to XML and reads it back
 * with the declared type, so a subclass must survive marshalling under a base type such as
 * FacetRequest or Query.
 */
package com.bradato.util.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.bradato.sdk.geo.Point;
import com.bradato.sdk.geo.Polygon;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.schema.UserDefinedFieldDef;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.SearchFieldValue;
import com.bradato.sdk.search.facet.DateFacetRequest;
import com.bradato.sdk.search.facet.FacetRange;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FacetResponse;
import com.bradato.sdk.search.facet.FacetStatistics;
import com.bradato.sdk.search.facet.FilterBasedFacetRequest;
import com.bradato.sdk.search.facet.QueryFacetBucket;
import com.bradato.sdk.search.facet.RangeFacetBucket;
import com.bradato.sdk.search.facet.RangeFacetRequest;
import com.bradato.sdk.search.facet.SchemaFacetRequest;
import com.bradato.sdk.search.facet.SchemaFieldBucket;
import com.bradato.sdk.search.facet.ScopeFacetRequest;
import com.bradato.sdk.search.facet.TermFacetBucket;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.util.BaseTypesList;
import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.sdk.util.ContainerPropertyReference;
import com.bradato.util.parser.QueryParsers;
import com.bradato.util.serialization.jaxb.LocaleAdapter;
import com.bradato.util.serialization.jaxb.QueryAdapter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

class JaxbBindingTest {

    /** Marshals value as a {@code type} element and unmarshals it again. */
    private static <T> T roundTrip(Class<T> type, T value, Class<?>... more) throws JAXBException {
        // The declared type goes into the last slot of a copy of the extra classes, so the context
        // knows every class; extra classes are needed for values held only as Object, such as a
        // Point field value.
        Class<?>[] classes = Arrays.copyOf(more, more.length + 1);
        classes[more.length] = type;
        JAXBContext context = JAXBContext.newInstance(classes);
        StringWriter xml = new StringWriter();
        // Wrapping the value in a JAXBElement named item lets a type be marshalled without a root
        // element annotation, and unmarshalling with the declared type reads it back the same way.
        context.createMarshaller().marshal(new JAXBElement<T>(new QName("item"), type, value), xml);
        return context.createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml.toString())), type).getValue();
    }

    @Test
    void schemaDocumentAndFacetRequestRoundTrip() throws JAXBException {
        Schema schema = new Schema("products");
        // A schema-level property applies to fields that do not set it, as the price check below
        // shows.
        schema.setProperty("facet.maxNumBuckets", "7");
        schema.addField(new SchemaField("price", SchemaField.Type.DOUBLE, true)).addProperty("facet.minCutoff", "3");
        // A name containing * is a pattern, matched later by title_s.
        schema.addField("*_s");
        schema.addUserDefinedField(new UserDefinedFieldDef("score", SchemaField.Type.DOUBLE, "com.example.Score"));
        Schema schemaBack = roundTrip(Schema.class, schema);
        assertEquals(schema, schemaBack);
        assertEquals("com.example.Score", schemaBack.getUserDefinedField("score").getClassName());
        // getField returns the pattern field for any name that matches it.
        assertEquals("*_s", schemaBack.getField("title_s").getName());
        SchemaField price = schemaBack.getField("price");
        assertEquals(3, price.getProperty("facet.minCutoff", 0));
        // price gets 3 from its own property and 7 from the schema.
        assertEquals(7, price.getProperty("facet.maxNumBuckets", 0));

        SearchDocument doc = new SearchDocument("doc1");
        doc.addValue("title", "Hello");
        // Mixed numeric types are kept per value: the second value stays a Long.
        doc.addValues("n", 3, 4L, 2.5);
        doc.addValue("ok", true);
        doc.addValue("at", new Point(1, 2));
        doc.addValue("when", new Date(1287188240000L));
        doc.addChildDocument(new SearchDocument("child"));
        // Point is passed as an extra class because it is held only as a field value.
        SearchDocument docBack = roundTrip(SearchDocument.class, doc, Point.class);
        assertEquals(doc, docBack);
        assertEquals("doc1", docBack.getId());
        assertEquals(4L, docBack.getField("n").getValue(1).getValue());
        assertEquals(new Point(1, 2), docBack.getFirstValue("at").pointValue());
        assertEquals("child", docBack.getChildDocument(0).getId());

        ScopeFacetRequest facet = new ScopeFacetRequest("title", "en");
        facet.setCaseMode(ScopeFacetRequest.CaseMode.UPPER);
        facet.setMaxBuckets(5);
        // Read back through the base type FacetRequest, the concrete subclass and its case mode
        // are kept.
        FacetRequest facetBack = roundTrip(FacetRequest.class, facet);
        assertInstanceOf(ScopeFacetRequest.class, facetBack);
        assertEquals(facet, facetBack);
        assertEquals("title", facetBack.getField());
        assertEquals(ScopeFacetRequest.CaseMode.UPPER, ((ScopeFacetRequest) facetBack).getCaseMode());
    }

    @Test
    void adaptersRoundTripAQueryAndALocale() {
        Query query = new QueryParsers().parseQuery("AND(title:cat, OR(dog, fish^50))");
        QueryAdapter queries = new QueryAdapter();
        // QueryAdapter converts a query to its text form and back.
        assertEquals(query, queries.unmarshal(queries.marshal(query)));

        LocaleAdapter locales = new LocaleAdapter();
        Locale locale = Locale.forLanguageTag("zh-Hant-TW");
        // LocaleAdapter uses the language tag, keeping the script part.
        assertEquals("zh-Hant-TW", locales.marshal(locale));
        assertEquals(locale, locales.unmarshal("zh-Hant-TW"));
    }

    @Test
    void collectionsSurviveTheRoundTrip() throws JAXBException {
        QueryParsers parsers = new QueryParsers();
        FacetResponse response = new FacetResponse("color");
        response.add(new TermFacetBucket("red", 3));
        response.add(new QueryFacetBucket("big", parsers.parseQuery("size:big"), 4, 1));
        response.add(new SchemaFieldBucket("title", 9, 12));
        response.add(new RangeFacetBucket(1, 5, 6));
        // The four bucket kinds come back equal and in order.
        assertEquals(response.getBuckets(), roundTrip(FacetResponse.class, response).getBuckets());

        FilterBasedFacetRequest filters = new FilterBasedFacetRequest("sizes");
        filters.add("big", parsers.parseQuery("size:big"));
        filters.add("small", parsers.parseQuery("size:small"));
        assertEquals(filters, roundTrip(FacetRequest.class, filters));

        Query join = parsers.parseQuery("COMPOSITEJOIN(a, OUTER(b, on=\"fk\"))");
        // A join with a quoted parameter survives under the base type Query.
        assertEquals(join, roundTrip(Query.class, join));

        SchemaFacetRequest schemaFacet = new SchemaFacetRequest();
        schemaFacet.setSchemaTypes(SchemaField.Type.DATE, SchemaField.Type.LONG);
        // The schema types keep their order.
        assertEquals(List.of(SchemaField.Type.DATE, SchemaField.Type.LONG),
                ((SchemaFacetRequest) roundTrip(FacetRequest.class, schemaFacet)).getSchemaTypes());

        BaseTypesMap<String, Object> map = new BaseTypesMap<>();
        map.put("n", 1);
        map.put("when", new Date(5000));
        map.put("list", new BaseTypesList<Object>("a", new Date(7000)));
        map.put("ref", new ContainerPropertyReference("bean"));
        // BaseTypesMap.class is a raw type, so the result needs an unchecked conversion;
        // BaseTypesList and ContainerPropertyReference are added because they are held only as
        // values.
        @SuppressWarnings("unchecked")
        BaseTypesMap<String, Object> mapBack = roundTrip(BaseTypesMap.class, map, BaseTypesList.class, ContainerPropertyReference.class);
        // Keys keep insertion order, an Integer stays an Integer, and the nested list comes back
        // as a BaseTypesList.
        assertEquals(Arrays.asList("n", "when", "list", "ref"), List.copyOf(mapBack.keySet()));
        assertEquals(new Date(5000), mapBack.get("when"));
        assertEquals(1, mapBack.get("n"));
        assertEquals(Arrays.asList("a", new Date(7000)), mapBack.get("list"));
        assertInstanceOf(BaseTypesList.class, mapBack.get("list"));
        assertEquals("bean", ((ContainerPropertyReference) mapBack.get("ref")).getName());
    }

    @Test
    void datesStatisticsAttributesPolygonsAndIntervalsReadBack() throws JAXBException {
        Date when = new Date(1287188240000L);
        // A single Date value keeps its millisecond instant.
        assertEquals(when, roundTrip(SearchFieldValue.class, new SearchFieldValue(when)).getValue());
        RangeFacetRequest ranges = new RangeFacetRequest("at");
        ranges.add(new FacetRange(new Date(0), when));
        assertEquals(ranges, roundTrip(FacetRequest.class, ranges));

        FacetResponse response = new FacetResponse("at", "At");
        response.add(new TermFacetBucket(when, 3));
        response.add(new RangeFacetBucket(new Date(0), when, 2));
        // Min is a Long and max a Double, and the response must still compare equal after the
        // round trip.
        FacetStatistics stats = new FacetStatistics();
        stats.setMin(2L);
        stats.setMax(2.5);
        response.setStatistics(stats);
        response.setAttribute("since", when);
        assertEquals(response, roundTrip(FacetResponse.class, response));

        SearchDocument doc = new SearchDocument("shape");
        // The polygon is registered as an extra class, as Point was.
        doc.addValue("area", new Polygon(new Point(0, 0), new Point(4, 0), new Point(0, 3)));
        assertEquals(doc, roundTrip(SearchDocument.class, doc, Polygon.class));

        DateFacetRequest dates = new DateFacetRequest("at");
        // One interval is given a count of 3, the other only a resolution.
        dates.addInterval(DateFacetRequest.DateFacetResolution.MONTH, 3);
        dates.addInterval(DateFacetRequest.DateFacetResolution.DAY);
        assertEquals(dates, roundTrip(FacetRequest.class, dates));
    }
}
