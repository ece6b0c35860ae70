#!/usr/bin/env python3
"""Writes src/main/resources/bin/so0.wav .. so7.wav, the sounds Settings.loadSounds("/bin/so", 8) reads.

Placeholders: half a second of silence each, 16-bit signed mono PCM at 8000 Hz (the format
MicroEmulator's WAV player takes without conversion). Tracks 0-4 are the looping music of
SoundControl.play; 5-7 are loaded but not played by the code.
"""
import os
import wave

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'bin')
RATE = 8000
COUNT = 8


def main():
    os.makedirs(OUT, exist_ok=True)
    for i in range(COUNT):
        with wave.open(os.path.join(OUT, 'so%d.wav' % i), 'wb') as w:
            w.setnchannels(1)
            w.setsampwidth(2)
            w.setframerate(RATE)
            w.writeframes(b'\0\0' * (RATE // 2))


if __name__ == '__main__':
    main()
