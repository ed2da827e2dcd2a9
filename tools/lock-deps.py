#!/usr/bin/env python3
"""Rewrites the locked dependency block of pom.xml from tools/deps.txt.

Maven cannot resolve Gradle-published Android graphs as they are: POMs name AARs without <type>aar</type>,
KMP 'root' artifacts stand for their -android/-jvm parts, and nearest-wins picks stale versions. So the
closure is computed here the way Gradle would (highest requested version, AndroidX groups aligned) and
written into pom.xml as a flat list, each entry with its transitives excluded. POMs are fetched by Maven.
"""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET
HERE = os.path.dirname(os.path.abspath(__file__))
POM = os.path.join(HERE, '..', 'pom.xml')
REPO = os.environ.get('M2_REPO', os.path.expanduser('~/.m2/repository'))
NOX = '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'

def vkey(v):
    return [(0, int(p)) if p.isdigit() else (-1, p) for p in re.split(r'[.\-]', v)]

def pom_path(g, a, v):
    return os.path.join(REPO, *g.split('.'), a, v, f'{a}-{v}.pom')

class Missing(Exception): pass
absent, wanted = set(), set()

def fetch(gavs):
    """Let Maven download the POMs (collect-only dependency:tree of a throw-away project; one version
    of an artifact per run, since Maven keeps one of duplicate declarations)."""
    todo = sorted(gavs)
    while todo:
        batch = list({(g, a): (g, a, v) for g, a, v in todo}.values())
        todo = [x for x in todo if x not in batch]
        deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                       f'<type>pom</type>{NOX}</dependency>' for g, a, v in batch)
        with tempfile.TemporaryDirectory() as d:
            open(os.path.join(d, 'pom.xml'), 'w').write(
                '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId>'
                f'<version>0</version><dependencies>{deps}</dependencies></project>')
            subprocess.run(['mvn', '-B', '-q', f'-Dmaven.repo.local={REPO}', '-f', os.path.join(d, 'pom.xml'),
                            'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree'],
                           stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
        absent.update(gav for gav in batch if not os.path.exists(pom_path(*gav)))

MODELS = {}
def model(g, a, v):
    if (g, a, v) in MODELS: return MODELS[(g, a, v)]
    if (g, a, v) in absent: raise Missing()
    if not os.path.exists(pom_path(g, a, v)):
        wanted.add((g, a, v)); raise Missing()
    t = open(pom_path(g, a, v), encoding='utf-8', errors='replace').read()
    root = ET.fromstring(re.sub(r'\s(xmlns(:\w+)?|\w+:schemaLocation)="[^"]*"', '', t).encode())
    txt = lambda e, k, d=None: (e.find(k).text or '').strip() if e.find(k) is not None else d
    props, mgmt, par = {}, {}, root.find('parent')
    if par is not None:
        pp, pm, _ = model(txt(par, 'groupId'), txt(par, 'artifactId'), txt(par, 'version'))
        props, mgmt = dict(pp), dict(pm)
    props.update({'project.version': v, 'project.groupId': g, 'version': v})
    props.update({c.tag: (c.text or '').strip() for c in root.findall('properties/*')})
    interp = lambda s: re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s or '')
    for d in root.findall('dependencyManagement/dependencies/dependency'):
        key = (interp(txt(d, 'groupId')), interp(txt(d, 'artifactId')))
        if txt(d, 'scope') == 'import': mgmt = {**model(*key, interp(txt(d, 'version')))[1], **mgmt}
        else: mgmt[key] = interp(txt(d, 'version'))
    deps = []
    for d in root.findall('dependencies/dependency'):
        key = (interp(txt(d, 'groupId')), interp(txt(d, 'artifactId')))
        if txt(d, 'scope', 'compile') in ('compile', 'runtime') and txt(d, 'optional') != 'true':
            deps.append((key, (interp(txt(d, 'version')) or mgmt.get(key, '')).strip('[]()').split(',')[0]))
    packaging = txt(root, 'packaging', 'jar')
    if packaging == 'pom' and 'published-with-gradle-metadata' in t:   # e.g. react-android: the POM is a stub
        packaging, deps = gradle_module(g, a, v) or (packaging, deps)    # (all deps optional, no main artifact)
    MODELS[(g, a, v)] = (props, mgmt, (packaging, deps))
    return MODELS[(g, a, v)]

CLASSIFIER = {}
def gradle_module(g, a, v):
    """Reads the Gradle module metadata: the release (or only) runtime variant's file and dependencies."""
    import json
    f = pom_path(g, a, v)[:-4] + '.module'
    if not os.path.exists(f):
        subprocess.run(['mvn', '-B', '-q', f'-Dmaven.repo.local={REPO}', 'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:get',
                        f'-Dartifact={g}:{a}:{v}:module', '-Dtransitive=false'], stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    if not os.path.exists(f): return None
    vs = [x for x in json.load(open(f))['variants'] if x.get('attributes', {}).get('org.gradle.usage') == 'java-runtime'
          and x['attributes'].get('org.gradle.category') == 'library' and x.get('files')]
    if not vs: return None                                              # a BOM / platform
    var = next((x for x in vs if x['attributes'].get('com.android.build.api.attributes.BuildTypeAttr') == 'release'), vs[0])
    name = var['files'][0]['name']
    base, ext = name.rsplit('.', 1)
    if base != f'{a}-{v}': CLASSIFIER[(g, a)] = base[len(f'{a}-{v}-'):]
    deps = [((d['group'], d['module']), (d.get('version', {}).get('strictly') or d.get('version', {}).get('requires', '')))
            for d in var.get('dependencies', [])]
    return ('aar' if ext == 'aar' else 'jar'), deps

JB_ANDROID = ('org.jetbrains.compose.', 'org.jetbrains.androidx.', 'org.jetbrains.skiko')
roots, pins = [], {}
for line in open(os.path.join(HERE, 'deps.txt')):
    if line.strip() and not line.startswith('#'):
        g, a, v, *rest = line.split()[0].split(':')
        pins[(g, a)] = v
        if rest != ['pin']: roots.append(((g, a), rest != ['test']))
ver = dict(pins)
while True:
    main, req, typ, kmp = {}, {}, {}, set()
    queue, seen = list(roots), set()
    while queue:                                   # walk the graph at the current versions
        ga, m = queue.pop(0)
        if ga[0].startswith(JB_ANDROID): continue  # on Android, Gradle's metadata maps these to the androidx ones
        main[ga] = main.get(ga, False) or m
        if (ga, m) in seen: continue
        seen.add((ga, m))
        try: packaging, deps = model(*ga, ver[ga])[2]
        except Missing: continue
        typ[ga] = 'aar' if packaging == 'aar' else 'jar'
        if any(d[0] == ga[0] and d[1] in (ga[1] + '-android', ga[1] + '-jvm') for d, _ in deps): kmp.add(ga)
        for d, dv in deps:
            req.setdefault(d, set()).add(dv)
            ver.setdefault(d, dv)
            queue.append((d, m))
    new = {ga: pins.get(ga) or max(req.get(ga, {ver[ga]}), key=vkey) for ga in main}
    for ga in new:                                 # align AndroidX groups, as their Gradle metadata does
        top = max((new[x] for x in new if x[0] == ga[0]), key=vkey)
        if ga[0].startswith('androidx.') and ga not in pins and vkey(top) > vkey(new[ga]):
            try: model(*ga, top); new[ga] = top
            except Missing: pass
    if wanted: fetch(wanted); wanted.clear(); continue
    if all(ver[ga] == new[ga] for ga in new): break
    ver.update(new)

lines = []
for ga in sorted(main):
    if ga in kmp: continue
    if (*ga, ver[ga]) in absent: sys.exit(f'not served: {ga[0]}:{ga[1]}:{ver[ga]}')
    x = f'<dependency><groupId>{ga[0]}</groupId><artifactId>{ga[1]}</artifactId><version>{ver[ga]}</version>'
    x += (f'<classifier>{CLASSIFIER[ga]}</classifier>' if ga in CLASSIFIER else '')
    x += ('<type>aar</type>' if typ[ga] == 'aar' else '') + ('' if main[ga] else '<scope>test</scope>')
    lines.append(f'    {x}{NOX}</dependency>\n')
text = open(POM).read()
b, e = text.index('<!-- locked:begin'), text.index('    <!-- locked:end')
b = text.index('\n', text.index('-->', b)) + 1
open(POM, 'w').write(text[:b] + ''.join(lines) + text[e:])
print(f'{len(lines)} dependencies locked into pom.xml')
