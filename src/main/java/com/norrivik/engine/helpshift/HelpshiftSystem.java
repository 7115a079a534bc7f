package com.norrivik.engine.helpshift;

/**
 * The support module's place in EngineApp. Helpshift itself is installed by EngineApp.onCreate.
 */
public class HelpshiftSystem
{
}
