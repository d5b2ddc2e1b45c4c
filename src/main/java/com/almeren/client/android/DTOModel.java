package com.almeren.client.android;

/**
 * A transfer object that converts to and from its model.
 */
interface DTOModel {
    Object toModel();

    DTOModel fromModel(Object model);
}
