/*
 * Jackson mix-in interface with no members; once attached to a type, that type is written to JSON
 * through PageSerializer.
 */
package com.torrotro.xlrelease.serialization.domain;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.xlrelease.json.PageSerializer;

@JsonSerialize(using = PageSerializer.class)
public interface PageSerializingJsonMixin {

}
