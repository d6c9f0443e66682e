package com.lanvitor.rtc.entity;

/** One stream's volume, as native reports it. */
public class LVAudioVolume {
}
