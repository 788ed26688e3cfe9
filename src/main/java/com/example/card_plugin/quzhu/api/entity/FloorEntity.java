/*
 * A floor model of the API that declares no fields, so it carries nothing.
 */
package com.example.card_plugin.quzhu.api.entity;

public class FloorEntity {
}
