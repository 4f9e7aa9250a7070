#!/usr/bin/env python3
"""Writes src/main/res/values/ids.xml (every R.id of the given R.java) and public.xml (every resource
that res/ defines, pinned to its R.java id), so that aapt keeps the ids the code was compiled with.
Run from the project root after adding or removing a resource."""
import os, re, sys
import xml.etree.ElementTree as ET

RES = 'src/main/res'
R_JAVA = 'src/main/java/com/galvovex/moodle/R.java'
OWN = ('public.xml', 'ids.xml')

r_ids = {}
for cls, body in re.findall(r'static final class (\w+) \{(.*?)\n    \}', open(R_JAVA, encoding='utf-8').read(), re.S):
    if cls != 'styleable':
        for name, val in re.findall(r'int (\w+)=(0x[0-9a-f]+);', body):
            r_ids[(cls, name)] = val

defined = set()
for d in sorted(os.listdir(RES)):
    kind = d.split('-')[0]
    for f in sorted(os.listdir(os.path.join(RES, d))):
        if kind != 'values':
            defined.add((kind, f.split('.')[0]))
            if f.endswith('.xml') and kind == 'layout':
                text = open(os.path.join(RES, d, f), encoding='utf-8').read()
                defined.update(('id', n) for n in re.findall(r'@\+id/(\w+)', text))
        elif f not in OWN:
            for e in ET.parse(os.path.join(RES, d, f)).getroot():
                tag = e.get('type') if e.tag == 'item' else e.tag
                tag = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': None}.get(tag, tag)
                if tag:
                    defined.add((tag, e.get('name')))
                for a in e.iter('attr'):
                    defined.add(('attr', a.get('name')))

ids = sorted(n for (c, n) in r_ids if c == 'id')
with open(os.path.join(RES, 'values', 'ids.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    out.writelines('    <item type="id" name="%s"/>\n' % n for n in ids)
    out.write('</resources>\n')
defined.update(('id', n) for n in ids)

with open(os.path.join(RES, 'values', 'public.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for key in sorted(defined):
        if key in r_ids:
            out.write('    <public type="%s" name="%s" id="%s"/>\n' % (key[0], key[1], r_ids[key]))
        else:
            print('not in R.java: %s/%s' % key, file=sys.stderr)
    out.write('</resources>\n')
