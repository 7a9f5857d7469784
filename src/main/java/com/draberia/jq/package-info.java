/**
 * Sets Immutables naming for this package: "is"/"get" prefixes are stripped from attribute names,
 * and plural list attributes get singular adders, e.g. addDependency.
 */
@Value.Style(get = {"is*", "get*"}, depluralize = true)
package com.draberia.jq;

import org.immutables.value.Value;
