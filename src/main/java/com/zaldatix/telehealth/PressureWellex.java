package com.zaldatix.telehealth;

/**
 * Blood pressure reader for the Wellex meter, which speaks the same standard Blood Pressure
 * profile as the A&D smart meter: the same screen and reading as AandDSmart.
 */
public class PressureWellex extends AandDSmart {
}
