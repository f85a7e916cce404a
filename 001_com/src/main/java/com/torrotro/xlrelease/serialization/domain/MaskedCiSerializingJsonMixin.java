/*
 * Jackson mix-in interface that, once attached to a type, reads it through CiDeserializer and
 * writes it through MaskedCiSerializer.
 */
package com.torrotro.xlrelease.serialization.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.CiDeserializer;
import com.torrotro.deployit.plumbing.MaskedCiSerializer;

@JsonDeserialize(using = CiDeserializer.class)
@JsonSerialize(using = MaskedCiSerializer.class)
public interface MaskedCiSerializingJsonMixin {

}
