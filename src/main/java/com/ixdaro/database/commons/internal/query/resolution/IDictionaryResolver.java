/*
 * Maps fields reachable from a base table to their writable dictionaries, and offers static
 * helpers that turn a query's aliased fields into the per-alias structures a result needs.
 * resolveCoordinates pairs each alias with the type of the field it reaches from the base store,
 * looked up through a schema entity resolver. resolveDictionaries asks the given resolver for one
 * dictionary per group-by field of an aggregate query and keys it by alias.
 */
package com.ixdaro.database.commons.internal.query.resolution;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.CoordinatesFormat;
import com.ixdaro.type.IFieldType;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public interface IDictionaryResolver {

  IWritableDictionary<Object> getDictionary(ReachableField reachableField);

  static CoordinatesFormat resolveCoordinates(
      final IDatabaseSchemaEntityResolver databaseSchemaEntityResolver,
      final String baseStore,
      final List<AliasedField> fields) {

    // The schema lookup is wrapped as a function, so the private overload depends only on
    // resolving a field to its type.
    return resolveCoordinates(field -> databaseSchemaEntityResolver.getField(field).getType(), baseStore, fields);
  }

  private static CoordinatesFormat resolveCoordinates(
          final Function<ReachableField, IFieldType> fieldTypeResolver,
          final String baseStore,
          final List<AliasedField> fields) {

    // Names and types are built in two passes over the same list, so index i in both lists refers
    // to the same field.
    final List<String> fieldNames = fields.stream()
            .map(AliasedField::getAlias)
            .collect(Collectors.toList());
    final List<IFieldType> fieldTypes = fields.stream()
            .map(field -> {
              final FieldPath fieldPath = field.getFieldPath();
              // Each field path is resolved relative to the given base store.
              final ReachableField reachableField =
                      new ReachableField(baseStore, fieldPath);
              return fieldTypeResolver.apply(reachableField);
            })
            .collect(Collectors.toList());
    return new CoordinatesFormat(fieldNames, fieldTypes);
  }

  static Map<String, IDictionary<Object>> resolveDictionaries(final AggregateQuery query, IDictionaryResolver dictionaryResolver) {
    // This is a plain mutable HashMap, so a repeated alias keeps the last dictionary put instead
    // of failing.
    final Map<String, IDictionary<Object>> dictionaries = new HashMap<>();
    for (AliasedField field : query.getGroupByFields()) {
      IWritableDictionary<Object> dictionary =
              dictionaryResolver.getDictionary(new ReachableField(query.getBaseTable(), field.getFieldPath()));
      dictionaries.put(field.getAlias(), dictionary);
    }
    return dictionaries;
  }
}
